/*
 * Holds two canned ad-server JSON responses as string constants, plus a public flag. Both
 * responses share one shape: a top-level status and reason, and an ads array. Each entry in that
 * array carries click, tracking and failure tracking URLs, a goal type, a creative API and
 * creative code. The first response mostly holds entries whose creativeCode is an object naming an
 * adapter class. The second adds a top-level rfmFl object and a single HTML ad.
 */
package com.syrodex.util;

/**
 * The class has only static members, so no instance is ever needed.
 */
public class TestData {

    /**
     * The flag is public, static and not final, so any code can change it at run time; it starts
     * as true.
     */
    public static boolean useTestData = true;
    
    /**
     * The ads array has ten entries. The first eight use creativeApi mp, and each has a
     * creativeCode object with id, name, an identifier, adapterClassname and an empty ext. The
     * identifier key differs: adUnitId in entries one to four, apId in five and six, appId in
     * seven and eight. Entries seven and eight also carry param1 and param2, and entry seven has
     * empty tracking URLs. Entries nine and ten instead hold creativeCode as an HTML or script
     * string, plus a cpm of 0.65 and 0.45 and creativeApi MRAID and MRAID11.
     */
    public static final String jsonResponseWithMediation = "{  \n" +
        "   \"reason\":\"\",\n" +
        "   \"status\":\"ok\",\n" +
        "   \"ads\":[  \n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"http://www.google.com\",\n" +
        "         \"failureTrackingURL\":\"http://www.google.com\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"creativeApi\":\"mp\",\n" +
        "         \"creativeCode\":{  \n" +
        "            \"id\":\"1\",\n" +
        "            \"name\":\"mm\",\n" +
        "            \"adUnitId\":\"DFP_INTERSTITIAL_AD_UNIT_ID\",\n" +
        "            \"adapterClassname\":\"com.syrodex.sdk.mediator.DFPInterstitialMediator\",\n" +
        "            \"ext\":{  \n" +
        "\n" +
        "            }\n" +
        "         }\n" +
        "      },\n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"http://www.google.com\",\n" +
        "         \"failureTrackingURL\":\"http://www.google.com\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"creativeApi\":\"mp\",\n" +
        "         \"creativeCode\":{  \n" +
        "            \"id\":\"1\",\n" +
        "            \"name\":\"mm\",\n" +
        "            \"adUnitId\":\"DFP_BANNER_AD_UNIT_ID\",\n" +
        "            \"adapterClassname\":\"com.syrodex.sdk.mediator.DFPBannerMediator\",\n" +
        "            \"ext\":{  \n" +
        "\n" +
        "            }\n" +
        "         }\n" +
        "      },\n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"http://www.google.com\",\n" +
        "         \"failureTrackingURL\":\"http://www.google.com\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"creativeApi\":\"mp\",\n" +
        "         \"creativeCode\":{  \n" +
        "            \"id\":\"1\",\n" +
        "            \"name\":\"mm\",\n" +
        "            \"adUnitId\":\"MOPUB_INTERSTITIAL_AD_UNIT_ID\",\n" +
        "            \"adapterClassname\":\"com.syrodex.sdk.mediator.MoPubInterstitialMediator\",\n" +
        "            \"ext\":{  \n" +
        "\n" +
        "            }\n" +
        "         }\n" +
        "      },\n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"http://www.google.com\",\n" +
        "         \"failureTrackingURL\":\"http://www.google.com\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"creativeApi\":\"mp\",\n" +
        "         \"creativeCode\":{  \n" +
        "            \"id\":\"1\",\n" +
        "            \"name\":\"mm\",\n" +
        "            \"adUnitId\":\"MOPUB_BANNER_AD_UNIT_ID\",\n" +
        "            \"adapterClassname\":\"com.syrodex.sdk.mediator.MoPubBannerMediator\",\n" +
        "            \"ext\":{  \n" +
        "\n" +
        "            }\n" +
        "         }\n" +
        "      },\n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"http://www.google.com\",\n" +
        "         \"failureTrackingURL\":\"http://www.google.com\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"creativeApi\":\"mp\",\n" +
        "         \"creativeCode\":{  \n" +
        "            \"id\":\"1\",\n" +
        "            \"name\":\"mm\",\n" +
        "            \"apId\":\"MM_INTERSTITIAL_AP_ID\",\n" +
        "            \"adapterClassname\":\"com.syrodex.sdk.mediator.MIMInterstitialMediator\",\n" +
        "            \"ext\":{  \n" +
        "\n" +
        "            }\n" +
        "         }\n" +
        "      },\n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"http://www.google.com\",\n" +
        "         \"failureTrackingURL\":\"http://www.google.com\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"creativeApi\":\"mp\",\n" +
        "         \"creativeCode\":{  \n" +
        "            \"id\":\"1\",\n" +
        "            \"name\":\"mm\",\n" +
        "            \"apId\":\"MM_BANNER_AP_ID\",\n" +
        "            \"adapterClassname\":\"com.syrodex.sdk.mediator.MIMBannerMediator\",\n" +
        "            \"ext\":{  \n" +
        "\n" +
        "            }\n" +
        "         }\n" +
        "      },\n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"\",\n" +
        "         \"failureTrackingURL\":\"\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"creativeApi\":\"mp\",\n" +
        "         \"creativeCode\":{  \n" +
        "            \"id\":\"3\",\n" +
        "            \"name\":\"inm\",\n" +
        "            \"appId\":\"INMOBI_APP_ID\",\n" +
        "            \"adapterClassname\":\"com.syrodex.sdk.mediator.InMobiInterstitialMediator\",\n" +
        "            \"param1\":\"param2\",\n" +
        "            \"param2\":\"param1\",\n" +
        "            \"ext\":{  \n" +
        "\n" +
        "            }\n" +
        "         }\n" +
        "      },\n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"http://www.google.com\",\n" +
        "         \"failureTrackingURL\":\"http://www.google.com\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"creativeApi\":\"mp\",\n" +
        "         \"creativeCode\":{  \n" +
        "            \"id\":\"3\",\n" +
        "            \"name\":\"inm\",\n" +
        "            \"appId\":\"INMOBI_APP_ID\",\n" +
        "            \"adapterClassname\":\"com.syrodex.sdk.mediator.InMobiBannerMediator\",\n" +
        "            \"param1\":\"param2\",\n" +
        "            \"param2\":\"param1\",\n" +
        "            \"ext\":{  \n" +
        "\n" +
        "            }\n" +
        "         }\n" +
        "      },\n" +
        "     {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"\",\n" +
        "         \"failureTrackingURL\":\"\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"creativeCode\":\" <meta name='mrpadstatus' content='mrpadsuccess' /><html><head></head><meta http-equiv='refresh' content='2;http://test.adserver.example/resource/safe.html' /><body>Meta refresh</body></html> \",         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"cpm\":\"0.65\",\n" +
        "" +
        "         \"creativeApi\":\"MRAID\"\n" +
        "      },\n" +
        "      {  \n" +
        "         \"clickURL\":\"\",\n" +
        "         \"trackingURL\":\"\",\n" +
        "         \"failureTrackingURL\":\"\",\n" +
        "         \"reason\":\"\",\n" +
        "         \"status\":\"ok\",\n" +
        "         \"goalType\":\"CPM\",\n" +
        "         \"creativeCode\":\"<script> \u2026. </script>\",\n" +
        "         \"dataFormat\":\"\",\n" +
        "         \"customTrackingURL\":\"\",\n" +
        "         \"translatorFile\":\"\",\n" +
        "         \"type\":\"\",\n" +
        "         \"cpm\":\"0.45\",\n" +
        "" +
        "         \"creativeApi\":\"MRAID11\"\n" +
        "      }\n" +
        "   ]\n" +
        "}\n" +
        "\n";

    /**
     * The single ads entry holds a JSON-escaped HTML and script payload as creativeCode, with
     * creativeApi MRAID, type html, dataFormat full and empty tracking URLs. Ahead of ads sits an
     * rfmFl object with rfmFlKey and rfmFlVal strings, and the value is a hyphenated pair of
     * numbers. In the Java literal, a backslash-backslash-quote becomes an escaped quote in the
     * JSON text and a plain quote once parsed; likewise a doubled backslash before n becomes a
     * newline only after JSON parsing. The rfmFl closing brace ends its segment with no newline,
     * which JSON ignores.
     */
    public static final String jsonResponseWithForensicsConfig = "{\n" +
            "    \"reason\": \"\",\n" +
            "    \"status\": \"ok\",\n" +
            "       \"rfmFl\" : { \n" +
            "       \"rfmFlKey\" : \"rfm_fastlane_range\",\n" +
            "       \"rfmFlVal\":\"100-110\"\n" +
            "       }," +
            "    \"ads\": [\n" +
            "        {\n" +
            "            \"clickURL\": \"\",\n" +
            "            \"status\": \"ok\",\n" +
            "            \"reason\": \"\",\n" +
            "            \"failureTrackingURL\": \"\",\n" +
            "            \"crid\": \"4076496\",\n" +
            "            \"creativeCode\": \"    <script type=\\\"text/javascript\\\">\\n      adsrv_cb = Math.random(); adsrv_rurl = document.referrer; if(top.location==document.location){adsrv_rurl = document.location;} adsrv_rurl = escape(adsrv_rurl);\\n      window.adsrv_ad = \\\"3817184\\\" + \\\".\\\" + \\\"js\\\";\\n      window.adsrv_creative = \\\"4076496\\\" + \\\".\\\" + \\\"js\\\";\\n    </script>\\n\\n<div style=\\\"width: 0; height: 0; overflow: hidden;\\\">\\n<img border=\\\"0\\\" width=\\\"1\\\" height=\\\"1\\\" src=\\\"http://beacon.adserver.example/beacon/d/1c5d5680-3cd7-42ce-a7e4-2c4b6b3058db?accountId=2763&siteId=61100&zoneId=306968&e=6A1E40E384DA563B1EEF3D92D059B0B17AF4AA29BBE116C8951CF8657F0528ACFD2774DB475A0AA55CC7C9C357168BAA9F369ED36AEDFA0E84F413D6C647DAE3701187E4622ED5808960A68AF6631169172CD28438FCBB6A0A85F1B2498A61AE444D533B7AD095792415D6169F4C5C460AD00DA560457CAE17240A03C603AF3C\\\" alt=\\\"\\\" />\\n</div>\\n\\n\\n<script src=\\\"mraid.js\\\"></script>\\n<script src=\\\"http://mraid.iab.net/compliance/units/twopart-expand-part1.js\\\" type=\\\"text/javascript\\\"></script>\\n\\n<div id=\\\"arontwopartwrap\\\">\\n\\t<a href=\\\"#\\\" onclick=\\\"twopart(); return false;\\\" id=\\\"twopart\\\">Two Part Expand</a>\\n</div><DIV STYLE=\\\"height: 0px; width: 0px; overflow: hidden\\\">\\n<script>\\n(function() {var proto = document.location.protocol; var server=\\\"http://cdn.adserver.example\\\"; if (proto == \\\"https:\\\") server=\\\"https://secure.adserver.example\\\"; document.write('<IFRAME SRC=\\\"'+server+'/partner/scripts/sync/frame.html?pc=2763/61100&geo=na&co=us\\\" FRAMEBORDER=\\\"0\\\" MARGINWIDTH=\\\"0\\\" MARGINHEIGHT=\\\"0\\\" SCROLLING=\\\"NO\\\" WIDTH=\\\"0\\\" HEIGHT=\\\"0\\\" style=\\\"height: 0px; width: 0px\\\"></IFRAME>'); })();\\n</script>\\n\\n</DIV><DIV STYLE=\\\"height: 0px; width: 0px; overflow: hidden\\\">\\n<script>\\n(function() {var proto = document.location.protocol; var server=\\\"http://cdn.adserver.example\\\"; if (proto == \\\"https:\\\") server=\\\"https://secure.adserver.example\\\"; document.write('<IFRAME SRC=\\\"'+server+'/partner/scripts/sync/frame.html?rtb_ext=1&pc=2763/61100&geo=na&co=us\\\" FRAMEBORDER=\\\"0\\\" MARGINWIDTH=\\\"0\\\" MARGINHEIGHT=\\\"0\\\" SCROLLING=\\\"NO\\\" WIDTH=\\\"0\\\" HEIGHT=\\\"0\\\" style=\\\"height: 0px; width: 0px\\\"></IFRAME>'); })();\\n</script>\\n\\n</DIV>\\n\",\n" +
            "            \"creativeApi\": \"MRAID\",\n" +
            "            \"type\": \"html\",\n" +
            "            \"goalType\": \"CPM\",\n" +
            "            \"customTrackingURL\": \"\",\n" +
            "            \"dataFormat\": \"full\",\n" +
            "            \"translatorFile\": \"\",\n" +
            "            \"trackingURL\": \"\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";
}
