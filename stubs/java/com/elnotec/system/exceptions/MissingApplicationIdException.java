// Stand-in for the ELNOTEC beacon SDK's MissingApplicationIdException (not served here).
package com.elnotec.system.exceptions;

public class MissingApplicationIdException extends Exception {}
