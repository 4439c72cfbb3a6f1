// Stand-in for the ELNOTEC beacon SDK's GooglePlayServicesMissingException (not served here).
package com.elnotec.system.exceptions;

public class GooglePlayServicesMissingException extends Exception {}
