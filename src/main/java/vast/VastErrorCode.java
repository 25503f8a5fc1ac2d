package vast;

/**
 * Vast error details.
 */
public enum VastErrorCode {

  // None.
  NONE(0),
  // XML parsing error.
  XML_PARSING_ERROR(100),
  // VAST schema validation error.
  VAST_SCHEMA_VALIDATION_ERROR(101),
  // VAST version of response not supported.
  VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED(102),
  // General Wrapper error.
  GENERAL_WRAPPER_ERROR(300),
  // Wrapper limit reached.
  WRAPPER_LIMIT_REACHED(302),
  // No Ads VAST response after one or more Wrappers.
  NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS(303),
  // General Linear error.
  GENERAL_LINEAR_ERROR(400),
  // File not found.
  FILE_NOT_FOUND(401),
  // Timeout of MediaFile URI.
  TIMEOUT_OF_MEDIAFILE_URI(402),
  // Cannot find MediaFile with supported type.
  CANNOT_FIND_MEDIAFILE(403),
  // Problem displaying MediaFile.
  PROBLEM_DISPLAYING_MEDIAFILE(405),
  // General CompanionAds error.
  GENERAL_COMPANIONADS_ERROR(600),
  // Unable to fetch CompanionAds resource.
  UNABLE_TO_FETCH_COMPANIONADS_OR_RESOURCE(603),
  // Cannot find Companion resource with supported type.
  CANNOT_FIND_COMPANION_RESOURCE_WITH_SUPPORTED_TYPE(604),
  // Undefined error.
  UNDEFINED_ERROR(900),
  // General VPAID error.
  GENERAL_VPAID_ERROR(901);

  /**
   * Numeric code written into the error url; NONE is 0.
   */
  private final int code;

  VastErrorCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
