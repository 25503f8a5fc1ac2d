package xml;

/** Enum for XmlDocument Parse Status */
public enum ParseStatus {

  /**
   * NONE means parsing finished without an exception; the other values name the exception that
   * stopped it.
   */
  NONE,
  PARSE_CONFIGURATION_EXCEPTION,
  SAX_EXCEPTION,
  IO_EXCEPTION
}
