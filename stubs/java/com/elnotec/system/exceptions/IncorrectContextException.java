// Stand-in for the ELNOTEC beacon SDK's IncorrectContextException (not served here).
package com.elnotec.system.exceptions;

public class IncorrectContextException extends Exception {}
