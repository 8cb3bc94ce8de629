/*
 * Empty abstract base; ProfileParser extends it but gains no members.
 */
package com.garvenia.ipadvanced.controller.parsers;

public abstract class BasicParser {
}
