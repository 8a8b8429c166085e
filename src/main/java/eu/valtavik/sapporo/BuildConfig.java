package eu.valtavik.sapporo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.valtavik.sapporo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "regular";
  public static final int VERSION_CODE = 525;
  public static final String VERSION_NAME = "3.406";
  public static final String MDO_CANADA = "https://hub-ca.example/mdohub/";
  public static final String CANADA_AZURE_CLIENT_ID = "YOUR_CANADA_AZURE_CLIENT_ID";
  public static final String DEV_AZURE_CLIENT_ID = "YOUR_DEV_AZURE_CLIENT_ID";
  public static final String PRODUCTION_AZURE_CLIENT_ID = "YOUR_PRODUCTION_AZURE_CLIENT_ID";
  public static final boolean show_update_notes = false;
  public static final String MDO_PROD = "https://hub.example/mdohub/";
  public static final String MDO_DEV = "https://hub-dev.example/mdohub/";
  public static final String SERVER_URL = "https://server.example/";
  public static final String SERVER_URL_CANADA = "https://server-ca.example/";
  public static final String PROVIDER_AUTHORITY = "eu.valtavik.sapporo.fileprovider";
  public static final String ATTACHMENTS_LOCATION = "secapp_attachments";
}
