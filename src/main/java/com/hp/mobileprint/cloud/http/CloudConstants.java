/*
 * Central string constants for the cloud layer: XML element and attribute names and enumerated
 * values for building and reading job, token and XMPP messages, HTTP method and header names, and
 * the service endpoint URLs. The class is final and holds only static fields, so it keeps no state
 * beyond the endpoint strings, which are fixed once when the class is first loaded, using
 * application configuration. Several constants share identical text under different names, and
 * editing one leaves its twins unchanged.
 */
package com.hp.mobileprint.cloud.http;

public final class CloudConstants {

    /**
     * Element names and mechanism identifiers for XMPP stream negotiation; PLAIN and DIGEST-MD5
     * are standard SASL mechanism names, spelled as that protocol defines them.
     */
    public static final String MECHANISMS_ELEMENT = "mechanisms";
    public static final String MECHANISM_ELEMENT = "mechanism";
    public static final String SASL_PLAIN = "PLAIN";
    public static final String SASL_DIGEST_MD5 = "DIGEST-MD5";
    public static final String CHALLENGE_ELEMENT = "challenge";
    public static final String AUTH_ELEMENT = "auth";
    public static final String RESPONSE_ELEMENT = "response";
    public static final String RSPAUTH_ELEMENT = "rspauth";
    public static final String IQ_ELEMENT = "iq";
    public static final String TYPE_ATTR = "type";
    public static final String ID_ATTR = "id";

    /**
     * The #VerificationCode# marker inside this template is literal text, so any substitution that
     * locates it by string match depends on that exact spelling.
     */
    public static final String VERIFICATION_LINK_TEMPLATE = "http://registration.example/registration/?verifier=#VerificationCode#";
    public static final String VERIFIER_ELEMENT = "verifier";

    /**
     * Names for the token request body; ONRAMP_NAMESPACE is a namespace URI kept with them, and
     * because XmlUtils parses namespace-aware, lookups by these names compare against local names
     * without prefixes.
     */
    public static final String TOKENS_ELEMENT = "Tokens";
    public static final String ONRAMP_NAMESPACE = "http://www.hp.com/schemas/imaging/con/cloud/onramp/2009/12/20";
    public static final String TEMP_ELEMENT = "Temp";
    public static final String EMAIL_VERIFICATION_CONFIG_ELEMENT = "EmailVerificationConfig";
    public static final String EMAIL_ADDRESS_ELEMENT = "EmailAddress";
    public static final String LINK_TEMPLATE_ELEMENT = "LinkTemplate";
    public static final String VERIFICATION_CODE_LOCATION_ELEMENT = "VerificationCodeLocation";
    public static final String LANGUAGE_ELEMENT = "Language";
    public static final String IN_LINK_ELEMENT = "InLink";

    /**
     * Print job description and render job document names; RENDER_START_IMMEDIATELY_ELEMENT and
     * START_IMMEDIATELY_ELEMENT hold the same text, as do the three DocumentFormat constants.
     */
    public static final String PRINT_JOB_ELEMENT = "PrintJob";
    public static final String PRINT_JOB_DESCRIPTION_ELEMENT = "PrintJobDescription";
    public static final String NAME_ELEMENT = "Name";
    public static final String JOB_ORIGINATING_USER_NAME_ELEMENT = "JobOriginatingUserName";
    public static final String BODY = "body";
    public static final String RENDER_START_IMMEDIATELY_ELEMENT = "StartImmediately";
    public static final String OUTPUT_DEVICE_ELEMENT = "OutputDevice";
    public static final String RENDER_JOB_DOCUMENTS_ELEMENT = "RenderJobDocuments";
    public static final String RENDER_JOB_DOCUMENT_ELEMENT = "RenderJobDocument";
    public static final String RENDER_JOB_DOCUMENT_DESCRIPTION_ELEMENT = "RenderJobDocumentDescription";
    /**
     * Same text as NAME_ELEMENT, DOCUMENT_NAME_ELEMENT and RENDER_JOB_NAME_ELEMENT; these elements
     * differ only by their parent in the tree, so XmlUtils.findElement searching from the document
     * root returns the first Name anywhere.
     */
    public static final String RENDER_DOCUMENT_NAME_ELEMENT = "Name";
    public static final String RENDER_DOCUMENT_FORMAT_ELEMENT = "DocumentFormat";
    public static final String RENDER_JOB_DOCUMENT_PROCESSING_ELEMENTS = "RenderJobDocumentProcessingElements";
    public static final String RENDER_ORIENTATION_REQUESTED_ELEMENT = "OrientationRequested";
    public static final String RENDER_MEDIA_SIZE_NAME_ELEMENT = "MediaSizeName";
    public static final String DOCUMENT_CHARSET_ELEMENT = "DocumentCharset";
    public static final String DOCUMENT_FORMAT_TAG = "DocumentFormat";
    public static final String DOCUMENT_URI_ELEMENT = "DocumentURI";
    public static final String DATA_SINK_URI_ELEMENT = "DataSinkURI";
    public static final String OUTPUT_URI_ELEMENT = "OutputURI";
    public static final String RENDER_URI_ELEMENT = "RenderURI";
    public static final String CANCEL_URI_ELEMENT = "CancelURI";

    public static final String PRINTER_ELEMENT = "Printer";

    /**
     * Attribute and element names for the XMPP stream header and resource binding.
     */
    public static final String XMLNS_STREAM_ATTR = "xmlns:stream";
    public static final String ROUTE_ATTR = "route";
    public static final String CHARSET_ATTR = "charset";
    public static final String BIND_ELEMENT = "bind";
    public static final String SET_ELEMENT = "set";
    public static final String RESOURCE_ELEMENT = "resource";
    public static final String VERSION_ATTR = "version";
    public static final String STREAM_ELEMENT = "stream";

    /**
     * Per-job and per-document processing settings; the enumerated values they may carry are
     * defined further down.
     */
    public static final String PRINT_JOB_PROCESSING_ELEMENTS = "PrintJobProcessingElements";
    public static final String START_IMMEDIATELY_ELEMENT = "StartImmediately";
    public static final String DEVICE_EMAIL_ID_ELEMENT = "DeviceEmailId";
    public static final String DEVICE_ID_ELEMENT = "DeviceId";
    public static final String JOB_COPIES_ELEMENT = "JobCopies";
    public static final String PRINT_JOB_DOCUMENTS_ELEMENT = "PrintJobDocuments";
    public static final String PRINT_JOB_DOCUMENT_ELEMENT = "PrintJobDocument";
    public static final String PRINT_JOB_DOCUMENT_DESCRIPTION_ELEMENT = "PrintJobDocumentDescription";
    public static final String DOCUMENT_NAME_ELEMENT = "Name";
    public static final String DOCUMENT_FORMAT_ELEMENT = "DocumentFormat";
    public static final String PRINT_JOB_DOCUMENT_PROCESSING_ELEMENTS = "PrintJobDocumentProcessingElements";
    public static final String ORIENTATION_REQUESTED_ELEMENT = "OrientationRequested";
    public static final String MEDIA_SIZE_NAME_ELEMENT = "MediaSizeName";
    public static final String COPIES_ELEMENT = "Copies";
    public static final String PRINT_QUALITY_ELEMENT = "PrintQuality";
    public static final String MEDIA_TYPE_ELEMENT = "MediaType";
    public static final String PLEX_ELEMENT = "Plex";
    public static final String INPUT_BIN_ELEMENT = "InputBin";
    public static final String COLOR_ELEMENT = "Color";
    public static final String MARGINS_TYPE_ELEMENT = "MarginsType";
    public static final String PAGE_SCALING_ELEMENT = "PageScaling";

    /**
     * Render job counterparts of the print job names, reusing the same Name and
     * JobOriginatingUserName text.
     */
    public static final String RENDER_JOB_ELEMENT = "RenderJob";
    public static final String RENDER_JOB_DESCRIPTION_ELEMENT = "RenderJobDescription";
    public static final String RENDER_JOB_NAME_ELEMENT = "Name";
    public static final String RENDER_JOB_ORIGINATING_USER_NAME_ELEMENT = "JobOriginatingUserName";
    public static final String RENDER_JOB_PROCESSING_ELEMENTS = "RenderJobProcessingElements";


    public static final String POST_METHOD = "POST";

    /**
     * Enumerated values for the processing elements: colour modes, media sizes, orientation, plex,
     * quality, margins and media type. NONE_VALUE and NONE_MARGINS are both None, and COLOR_VALUE
     * has the same text as COLOR_ELEMENT.
     */
    public static final String COLOR_VALUE = "Color";
    public static final String GREY_K_VALUE = "Grey_K";
    public static final String GREY_CMY_VALUE = "Grey_CMY";
    /**
     * Media size identifiers carry their dimensions in the text itself, such as 210x297mm for A4;
     * letter case and punctuation like the dot in 8.5x11in are part of each value.
     */
    public static final String ISO_A4_SIZE = "IsoA4_210x297mm";
    public static final String NA_LETTER_SIZE = "NaLetter_8.5x11in";
    public static final String NA_LEGAL_SIZE = "NaLegal_8.5x14in";
    public static final String NA_INDEX_4X6_SIZE = "NaIndex_4x6_4x6in";
    public static final String NA_5X7_SIZE = "Na_5x7_5x7in";
    public static final String OE_L_3X5_SIZE = "oe_l_3.5x5in";
    public static final String OM_SMALL_PHOTO_SIZE = "OmSmallPhoto_100x150mm";
    public static final String NA_INDEX_3X5_SIZE = "NaIndex_3x5_3x5in";
    public static final String PORTRAIT_VALUE = "Portrait";
    public static final String LANDSCAPE_VALUE = "Landscape";
    public static final String NONE_VALUE = "None";
    public static final String TUMBLE_VALUE = "Tumble";
    public static final String DUPLEX_VALUE = "Duplex";
    public static final String SIMPLEX_VALUE = "Simplex";
    public static final String NORMAL_QUALITY = "Normal";
    public static final String FAST_DRAFT_QUALITY = "FastDraft";
    public static final String BEST_QUALITY = "Best";
    public static final String NONE_MARGINS = "None";
    public static final String MARGIN_LESS_VALUE = "MarginLess";
    public static final String PLAIN_MEDIA = "Plain";
    public static final String HP_PHOTO_MEDIA = "HPPhoto";

    /**
     * XMPP element and attribute names for session setup, roster queries, presence subscription
     * and messages.
     */
    public static final String SUCCESS_ELEMENT = "success";
    public static final String SESSION_ELEMENT = "session";
    public static final String COMPRESSION_ELEMENT = "compression";
    public static final String STARTTLS_ELEMENT = "starttls";
    public static final String STREAM_STREAM_ELEMENT = "stream:stream";
    public static final String FROM_ATTR = "from";
    public static final String QUERY_ELEMENT = "query";
    public static final String ITEM_ELEMENT = "item";
    public static final String DEFAULT_ELEMENT = "default";
    public static final String MESSAGE_ELEMENT = "message";
    public static final String PRIORITY_ELEMENT = "priority";
    public static final String UNSUBSCRIBED_ELEMENT = "unsubscribed";
    public static final String SUBSCRIBE_ELEMENT = "subscribe";
    public static final String UNAVAILABLE_ELEMENT = "unavailable";
    public static final String NA_VALUE = "na";
    public static final String NAME_ATTR = "name";
    public static final String SUBSCRIPTION_ELEMENT = "subscription";
    public static final String OS_ELEMENT = "os";
    public static final String STATUS_ELEMENT = "status";

    /**
     * Read from application configuration once, during class initialization, so changing the
     * setting later does not affect these fields. If the lookup returns null, string concatenation
     * yields text such as null/tokens/temp for TEMP_TOKEN_URL instead of failing.
     */
    public static final String BASE_URL = com.hp.eprint.utils.AppConfig.getString("SOL_STACK_URL");
    public static final String TEMP_TOKEN_URL = BASE_URL + "/tokens/temp";
    public static final String ACCESS_TOKEN_URL = BASE_URL + "/tokens/access";
    public static final String DEVICES_URL = BASE_URL + "/devices";
    /**
     * Built from DEVICES_URL, giving BASE_URL plus /devices/printers/; this URL and the two job
     * URLs end in a slash, so a following path segment can be appended directly.
     */
    public static final String PRINTERS_URL = DEVICES_URL + "/printers/";
    public static final String PRINT_JOBS_URL = BASE_URL + "/jobs/printjobs/";
    public static final String RENDER_JOBS_URL = BASE_URL + "/jobs/renderjobs/";

    public static final String PUT_METHOD = "PUT";
    public static final String GET_METHOD = "GET";

    /**
     * Header names duplicated in CloudRequester; HttpCloudRequester implements that interface, so
     * its unqualified header names resolve there, not here. CONTENT_TYPE_HEADER differs in case
     * from CloudRequester's, which HTTP tolerates because header names are case-insensitive.
     */
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String ACCEPT_HEADER = "Accept";
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String API_VERSION_HEADER = "X-Eprint-Client-Api-Version";
    public static final String API_VERSION = "1.01";
    /**
     * A comma-separated Accept list, so the server may answer with plain XML or the more specific
     * XML media type.
     */
    public static final String PRINTERS_ACCEPT_TYPE = "application/xml,application/com.hp.eprint.common.Printers+xml";
    public static final String CONTENT_ELEMENT = "Content";
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static final String CONTENT_TYPE_HEADER = "Content-type";
    /**
     * Content type with an explicit UTF-8 charset; HttpCloudRequester.postWithRetry sends text/xml
     * without a charset instead.
     */
    public static final String XML_CONTENT_TYPE = "text/xml; charset=utf-8";
    public static final String UTF8_CHARSET = "UTF-8";

    /**
     * Attribute and element names for the XMPP stream and its HTTP binding session parameters;
     * XMPP_VERSION is the stream version string.
     */
    public static final String HOLD_ELEMENT = "hold";
    public static final String XMLNS_ATTR = "xmlns";
    public static final String TO_ATTR = "to";
    public static final String WAIT_ELEMENT = "wait";
    public static final String SECURE_ELEMENT = "secure";
    public static final String VER_ATTR = "ver";
    public static final String XML_LANG_ATTR = "xml:lang";
    public static final String LANG_EN_VALUE = "en";
    public static final String XMPP_VERSION = "1.0";
    public static final String INACTIVITY_ELEMENT = "inactivity";
    public static final String STREAM_FEATURES_ELEMENT = "stream:features";

}
