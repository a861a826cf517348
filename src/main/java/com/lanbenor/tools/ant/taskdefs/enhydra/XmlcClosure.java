/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lanbenor.tools.ant.taskdefs.enhydra;

class XmlcClosure {}
