/*
 * Finds radio stations by name in a catalog blob that is split into fixed byte slices, one per
 * region. search normalizes the keyword and, on first use, builds a shared index of (region,
 * position, name) rows. It builds that index under lock from a JSON index that VoiceStore
 * supplies, then scans it for rows whose normalized name contains the keyword. For each match it
 * fetches the station through loadStations and checks that the row still agrees with the loaded
 * list. loadStations reads one slice, verifies its SHA-256 against the regions table, parses it
 * into Station objects with only http or https addresses, and keeps up to four parsed regions in
 * stationCache. The loops call checkCancelled at each step, so a long build or scan stops with a
 * CancellationException when the thread is interrupted or the caller's supplier turns true.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields and methods here are static, so one search index and one station cache serve every
 * caller in the process, and threads share them through lock and stationCache's own monitor.
 */
public final class RadioCatalog {
    /**
     * Search index, null until a search builds it successfully. It is assigned only after the
     * whole list has been validated, and the volatile write lets a thread reading it outside the
     * lock see the finished list, never a half-built one. Rows keep the order of the JSON index,
     * and search returns matches in that order.
     */
    public static volatile ArrayList<IndexEntry> index;
    /**
     * Parsed station lists keyed by region name, after the alias mapping in loadStations.
     * Insertion order is kept, so the first key is the oldest insertion, and loadStations evicts
     * that key when four regions are held. Access is synchronized on this map itself, not on lock.
     * Callers only ever receive copies of the lists, but the Station objects inside are shared.
     */
    public static final LinkedHashMap<String, ArrayList<Station>> stationCache = new LinkedHashMap<>();
    /**
     * Monitor for the one-time index build in search. It pairs with the volatile index for a
     * check, lock, recheck pattern, so concurrent first searches build the index once and the
     * waiting threads reuse the result.
     */
    public static final Object lock = new Object();

    /**
     * One row of the search index. It records which region slice a station lives in and where, so
     * search can fetch the full Station by position. The exact stationName lets search confirm
     * that the slice it loaded still matches the index.
     */
    public static final class IndexEntry {
        /**
         * normalizedName is computed once per row so that each query compares against a stored
         * form instead of normalizing every name again.
         */
        public final String region, stationName, normalizedName;
        /**
         * Zero-based position of the station in its region's JSON array. The index build rejects
         * any value that is not below that region's count.
         */
        public final int index;

        public IndexEntry(String region, String stationName, int index) {
            this.region = region;
            this.stationName = stationName;
            // Normalized with the same SearchHistorySync.normalize call that search applies to the
            // keyword, so both sides of the contains test are in the same form.
            this.normalizedName = SearchHistorySync.normalize(stationName);
            this.index = index;
        }
    }
    /**
     * A station as parsed from a region slice. loadStations builds it only with addresses that
     * passed its protocol, host and user-info checks, and at least one such address is always
     * present.
     */
    public static final class Station {
        public final String region, name;
        /**
         * Addresses in the order the slice lists them; the first element is the first accepted
         * address.
         */
        public final ArrayList<String> urls;

        public Station(String region, String name, String... urls) {
            this.region = region;
            this.name = name;
            // Arrays.asList gives a fixed-size view over the varargs array, so copying it into a
            // new ArrayList yields a list that can be resized independently of that array.
            this.urls = new ArrayList<String>(Arrays.asList(urls));
            String first = null;
            if (!this.urls.isEmpty()) {
                first = this.urls.get(0);
            }
        }
    }
    /**
     * Location and checks for one region's slice of the catalog blob: byte offset, byte length,
     * expected number of stations and expected SHA-256 digest. sha256 must be 64 lowercase hex
     * characters, because loadStations formats the computed digest in lowercase and compares with
     * case-sensitive equals.
     */
    public static final class CatalogRegion {
        public final String name, sha256;
        /**
         * Offset is a long while size is an int: a slice's start may be any position in the blob,
         * but its bytes are read into one array.
         */
        public final long offset;
        /**
         * count is checked twice: the index build requires exactly count rows for the region, and
         * loadStations requires exactly count elements in the parsed JSON array.
         */
        public final int size, count;

        public CatalogRegion(String name, long offset, int size, int count, String sha256) {
            this.name = name;
            this.offset = offset;
            this.size = size;
            this.count = count;
            this.sha256 = sha256;
        }
    }

    /**
     * Regions sit back to back in one catalog blob: each offset is the previous offset plus the
     * previous size. For example, 0 + 272 = 272 and 272 + 260 = 532, and the last slice
     * ends at 29015 + 102 = 29117. Changing one size means shifting every later offset. The
     * index refers to a region by its position in this array, count must equal the length of that
     * slice's JSON array, and the sum of all counts is the exact number of index entries.
     */
    public static final CatalogRegion[] regions = {
        new CatalogRegion("广播合集线路", 0L, 272, 2, "ce4d7841c26c89b16fe37c5dc449c1d11360cf779d7469f420b186bdac2dd564"),
        new CatalogRegion("央广国广", 272L, 260, 2, "c20ec6be109435b7d65870c300a18e90f8c1b2384dc6402422f419e704e6d284"),
        new CatalogRegion("北京", 532L, 248, 2, "2726286ff4294c6b8c5c59286ca0d4e53dfc280b4f91854f47f98e79733e3592"),
        new CatalogRegion("天津", 780L, 248, 2, "96268e22b0c54789e88413c033230e982afce20bede57008783ae174a42a8e08"),
        new CatalogRegion("河北", 1028L, 248, 2, "4f59bfa328c6e38ef20f152bffee0e68b395e8e42a487f7490f07828a1abe9b5"),
        new CatalogRegion("山西", 1276L, 248, 2, "a10a0d5156fd38c5c5f914867879034e6045e94c6acbfd535e12a8bf78b22edc"),
        new CatalogRegion("内蒙古", 1524L, 254, 2, "f648abd44212c45e600c90a1580829cca310cab63c40c19b39cfe2fb48257ea4"),
        new CatalogRegion("辽宁", 1778L, 248, 2, "017e9532f157e0382105572f5ae16b8603d0aadee47a1d2b352c56fbc4cd1688"),
        new CatalogRegion("吉林", 2026L, 248, 2, "05c545a39e221c5f2385cff01e2de9aa5d8b690ac8bd1944146771706b38ede6"),
        new CatalogRegion("黑龙江", 2274L, 254, 2, "491b56f40ec61dbfde9feefece99d39f102296a10d0238ba04db9c1c050087ee"),
        new CatalogRegion("上海", 2528L, 251, 2, "c01af415380e3310f2ccd47f749b290a25515c2d8fea1594abd4d5821d13bc45"),
        new CatalogRegion("江苏", 2779L, 251, 2, "8b7a430ac6bb5e0690227ebbe92150a0f50e1bd9f355bfb68c11e0f7ce428fa7"),
        new CatalogRegion("浙江", 3030L, 251, 2, "81ce03b91f3198a93c7cd6b90f28a65a8ab881644592a3f281f9af175fd0df9b"),
        new CatalogRegion("安徽", 3281L, 251, 2, "a672935e5e979f1c2b556cc026b1afa460c739812193a77311404dcdfd373a3d"),
        new CatalogRegion("福建", 3532L, 251, 2, "0cf401b11ee8da6a0a564482d0e953af679ef683c19f91c8bbde1fb9d72f8fee"),
        new CatalogRegion("江西", 3783L, 251, 2, "7ed141ed81ad760ed111777031ad637c19233f7234c81f43c2f842fa2bcaea79"),
        new CatalogRegion("山东", 4034L, 251, 2, "ca7681bf7ea6bebe85d832df8213ecfb26a95d1a22610596a48df7e72e782a15"),
        new CatalogRegion("河南", 4285L, 251, 2, "b2bab45d87a87cacdea2db6c8feb84ff309d7a0be577b8b08d3bd105f78dbca0"),
        new CatalogRegion("湖北", 4536L, 251, 2, "51934bb851838ee0dbeaa38f9c2c8c84b17bef6976354f64b59353cf1b8fa005"),
        new CatalogRegion("湖南", 4787L, 251, 2, "d122e7eebd40cd790c6213746da47fd233297fa21549ce0a69f0112255180dbb"),
        new CatalogRegion("广东", 5038L, 251, 2, "d67fcc2301f2cc5b2c2015f2dd1ff66e3076f29f600a71327f33b1a6fdfd3ebf"),
        new CatalogRegion("广西", 5289L, 251, 2, "5787e76921bbaaf1f324caf5dd66c794144dcecf1cbd57f70453ed86f11d115a"),
        new CatalogRegion("海南", 5540L, 251, 2, "38a9fab07b6ac20e63af93dea22fd1710af33f488f8a9a10c0e5d2faa84ff34e"),
        new CatalogRegion("重庆", 5791L, 251, 2, "e91650b5f762b9a04df10c0498dd8cc8324e2718450ca7ab49718dd842e8f2c7"),
        new CatalogRegion("四川", 6042L, 251, 2, "92cd3ca5106cff5b0dd1f6e9d2df891294adc3f30da6a6098dc7a4b0b4a7a9aa"),
        new CatalogRegion("贵州", 6293L, 251, 2, "7578ab4094e5ee559e4d44c011345d683aa7f8577a35028f4c033b8fb8543637"),
        new CatalogRegion("云南", 6544L, 251, 2, "c51691d290e6071ee7cb884d81834cbf419138473599a16964025ba53ff2edfa"),
        new CatalogRegion("西藏", 6795L, 251, 2, "4d57a3c66f341f47dd81f40bdeb74f0d35968dcf395924b96a86679a57c2c4a0"),
        new CatalogRegion("陕西", 7046L, 251, 2, "85ac6cd5e2d211bcf7d5f1d14788245b9afe3a739e4be7256ddf2282069e58b6"),
        new CatalogRegion("甘肃", 7297L, 251, 2, "94027d58d0843f6ad28b933e5477175f5bf0d43358f1111d00b4cffd6a8ee44a"),
        new CatalogRegion("青海", 7548L, 251, 2, "875b88e374e002110dbb6a53b9847a704665fea3c88565523e04888a2cb4d270"),
        new CatalogRegion("宁夏", 7799L, 251, 2, "f7768151b97b2cdcaee3448121158ca648b398ba7c06b60aa108f40d7c53206b"),
        new CatalogRegion("新疆", 8050L, 251, 2, "2a99d24eb90af45a8ec401574ae916100ee4b9566d85baaecb9e3d16fcdb1590"),
        new CatalogRegion("音乐电台", 8301L, 263, 2, "8db0b9a867b92501cb79b02458add878c18c9074ee496e2b3f545b536d130244"),
        new CatalogRegion("港澳台及境外", 8564L, 275, 2, "de34f8a06fb69f8c6699eb7574d4372ff29ae088b3e048b82f37cd7b37814681"),
        new CatalogRegion("国际广播", 8839L, 263, 2, "79eddf915313c7c5888f842f9ece35ba38720b4a957cc9b1a1bbeb25ae8efcb0"),
        new CatalogRegion("Radio Browser · The United States Of America", 9102L, 112, 1, "84e360b7a2c95a2b2e63e791f1ed834767d09a39ef9aa603df436af0a54bbf9d"),
        new CatalogRegion("Radio Browser · The Netherlands", 9214L, 99, 1, "00e95985a91d8c0e0b1149aab122830f4255de6fabdd380419d0eaceb39a0fab"),
        new CatalogRegion("Radio Browser · Germany", 9313L, 91, 1, "9008ea778b7583ac3e789b959f935cce24380f1bd6350699fb59231b29a40153"),
        new CatalogRegion("Radio Browser · Argentina", 9404L, 93, 1, "8e602a88c5fce3770db8be2e4c3beefccf70fe28a4b448ddaeb917a0b26f0d76"),
        new CatalogRegion("Radio Browser · Slovakia", 9497L, 92, 1, "f76554f7416cf4835db2b632bd5020c4c21331b23ea532f911f8f946b8c4310d"),
        new CatalogRegion("Radio Browser · Poland", 9589L, 90, 1, "090f206bc330fc0270b1f588396d46bec5af8964a53839270304dfc0f0bbad98"),
        new CatalogRegion("Radio Browser · France", 9679L, 90, 1, "b3e099de9bcfa26a47e9faa952fc9f8732de8fd8f69601534be739b7f5b5aa22"),
        new CatalogRegion("Radio Browser · Italy", 9769L, 89, 1, "e216b3288d14992337a7fe3934f06d58f962082361ad8b11ac5d49b3ba879669"),
        new CatalogRegion("Radio Browser · The Russian Federation", 9858L, 106, 1, "b24de00d3ea14c2146dcadd05ca00a867a257c4124372cbf59c855546d97060d"),
        new CatalogRegion("Radio Browser · Indonesia", 9964L, 93, 1, "48f09c31b28df23074a2e6c14e21fca2e5b833fd277f5ea1253ae8a3a5791185"),
        new CatalogRegion("Radio Browser · Bosnia And Herzegovina", 10057L, 106, 1, "882eb1cc77ce63aa5a0227320aa534d227f640e3ccd0cd246488a29e6790402e"),
        new CatalogRegion("Radio Browser · Finland", 10163L, 91, 1, "11bcbedceae60a25bffb6b97154ebb42567ccaf66299e997d4e5fa8b33ac1b6d"),
        new CatalogRegion("Radio Browser · Afghanistan", 10254L, 95, 1, "06c94ea50f9290529cf37c21b425235c69aad8f9f2c34c75c98a30542a1dc473"),
        new CatalogRegion("Radio Browser · Chile", 10349L, 89, 1, "39071b2080fa4fbe63b36f0ea50841243ef93f995762db844caf509c1891032f"),
        new CatalogRegion("Radio Browser · Colombia", 10438L, 92, 1, "7e33b4b702f38096a3f5fd453bc8ff25448c46465a29f2dab48df8fb8439d4de"),
        new CatalogRegion("Radio Browser · Canada", 10530L, 90, 1, "edeacaf2759fea8ed929a0f143983cdf1799f6bf87606b9000d0cdbb0867725f"),
        new CatalogRegion("Radio Browser · Mexico", 10620L, 90, 1, "250ac43a454f2de002d75d69b8dd41741c9351d7f82fde112117d796af953099"),
        new CatalogRegion("Radio Browser · The Philippines", 10710L, 99, 1, "1dda41582a6e90e8d73c7d574269dc06d20b2c53163289986a204828ff26d005"),
        new CatalogRegion("Radio Browser · Australia", 10809L, 93, 1, "e1b76762d1bdde9ffd08303aad07e38bd3a4e52381f1cd7efc7016d1acc7619a"),
        new CatalogRegion("Radio Browser · Brazil", 10902L, 90, 1, "002515f771ff0ae7cf21981fa1a5cb5adc9e3b771f41d2d8d493237b39b85e8e"),
        new CatalogRegion("Radio Browser · Switzerland", 10992L, 95, 1, "f1b49820b1e9ffc7cb0863ec32fa264da49dbd24d22f5fe0b3edc1608ad16084"),
        new CatalogRegion("Radio Browser · Greece", 11087L, 90, 1, "6373eaa403128d86438af35cae02e1f0398f61959fd2f5a03b68b69d4a5ae543"),
        new CatalogRegion("Radio Browser · Türkiye", 11177L, 92, 1, "85516fa305cacdba726b3000de08f216a3625e38fa466e75fc49493b350e6f65"),
        new CatalogRegion("Radio Browser · The United Kingdom Of Great Britain And Northern Ireland", 11269L, 140, 1, "334da31fcbd766156f14d52dbdad3ae7b8451b24133795f664bd50b94147ec6f"),
        new CatalogRegion("Radio Browser · Ethiopia", 11409L, 92, 1, "dc47e0d92b36192c3902b77e0523fc42049a125dc49912a451120341db293f25"),
        new CatalogRegion("Radio Browser · Myanmar", 11501L, 91, 1, "b0dace39c301e6f85bcd8bdcce922c73db6078499cf7289e524ffc1f04335817"),
        new CatalogRegion("Radio Browser · The Dominican Republic", 11592L, 106, 1, "e897a570eb5eafc2bad3650f85206803790597c2cd756d1f2bb2e6c6dead394d"),
        new CatalogRegion("Radio Browser · Honduras", 11698L, 92, 1, "4d48665c48637d43281994d1bd425185595916025583766f10706c3252fe15ee"),
        new CatalogRegion("Radio Browser · The United Arab Emirates", 11790L, 108, 1, "4def00b69da775cb89ed83f5b50b865b57e9931c14b145e4875c41a25096e1b8"),
        new CatalogRegion("Radio Browser · China", 11898L, 89, 1, "b0417401f34590e438c690437a595f01843ed238faeec2304135e541c3516132"),
        new CatalogRegion("Radio Browser · Japan", 11987L, 89, 1, "0dc354c7ecae47cfebb4cf90d7c1ce8990c0ec744d55d25b361572c5c529667a"),
        new CatalogRegion("Radio Browser · Austria", 12076L, 91, 1, "69effb1c836ff3e5b2cba8e944ef8ff2330c28b30103d58fdfc078f5c7587656"),
        new CatalogRegion("Radio Browser · Portugal", 12167L, 92, 1, "8767c228238275e83181bdab21145fb47551ebc881625b8b527b5aee14fd101d"),
        new CatalogRegion("Radio Browser · Islamic Republic Of Iran", 12259L, 108, 1, "00162f12561fdff596153f22106b10940deafa8200188694ad86fcd5b2b317d5"),
        new CatalogRegion("Radio Browser · Belgium", 12367L, 91, 1, "efada63624e5b0531061f5f6381b4624f727f77a04710f571c382a0af71a5de6"),
        new CatalogRegion("Radio Browser · Belarus", 12458L, 91, 1, "c5f43a399ec3eb82e52e331da710657398e8dac8a59a1b4c5c91355245a5e02e"),
        new CatalogRegion("Radio Browser · Egypt", 12549L, 89, 1, "333a31f2c457eef3cfbfd3f0af9acabe5a5475dee1929f2e342b13148cec2ccc"),
        new CatalogRegion("Radio Browser · Lebanon", 12638L, 91, 1, "ee8d057aa12d11debb43c056af563a5f9d7b524155119e87fa8ad4c325488bcf"),
        new CatalogRegion("Radio Browser · Spain", 12729L, 89, 1, "66d27d0a608c7c10db658943cac8f8c23c57ed7fed109113b1cddf9d2ac5683d"),
        new CatalogRegion("Radio Browser · Saudi Arabia", 12818L, 96, 1, "3a96304696475cf41938e9d94e3c43642a89715b500a1bf9115de695311689bc"),
        new CatalogRegion("Radio Browser · Lithuania", 12914L, 93, 1, "dc52dcb5d2a99822bb2d5c707d4bb242b459a20cbcdbf3f03ba11d32b52897bb"),
        new CatalogRegion("Radio Browser · Israel", 13007L, 90, 1, "509e6ed0d27bbe222ee5a416f89334d085a1b47152bd3aaeb413b83906633912"),
        new CatalogRegion("Radio Browser · 地区未知", 13097L, 96, 1, "0d6906fc98673d874561bff368c444312f08e10cbc52b3edfd666d5732720d65"),
        new CatalogRegion("Radio Browser · Yemen", 13193L, 89, 1, "a1403a11c5645d447fbeac83cbba88ddde5bfe8a893023f1e105b59e3a90e3ea"),
        new CatalogRegion("Radio Browser · Algeria", 13282L, 91, 1, "8e48df0b76b1dddc1d9a76d11ae51042c3d475a3426c4e0f5972654acaa5fdab"),
        new CatalogRegion("Radio Browser · Syrian Arab Republic", 13373L, 104, 1, "0c59fd2e35bbf7a9573098e6b85ea08901ab8aeb44132c6962ab8bc32147bdd2"),
        new CatalogRegion("Radio Browser · Croatia", 13477L, 91, 1, "30ce2ca2286a3e04bf2ba6b13c777377f0609696dc02a673b58c7f333335446f"),
        new CatalogRegion("Radio Browser · Tunisia", 13568L, 91, 1, "af163cb670bc2dd232d6867a68c84d1648924ebeccf80ea1dfbde795e532a232"),
        new CatalogRegion("Radio Browser · Kazakhstan", 13659L, 94, 1, "df7f7db216fea65080f31be06222f2b1405487e44f5456a4d4b585a34dd2ef92"),
        new CatalogRegion("Radio Browser · The Republic Of Korea", 13753L, 105, 1, "e282d1c0c5e19df460242771aac97e031f2e657009ecc95f76de32af8e269b32"),
        new CatalogRegion("Radio Browser · Ireland", 13858L, 91, 1, "30ecf5b64a93fc1751e736ea1a16e0825b0a753d8972224ad331623ee439e661"),
        new CatalogRegion("Radio Browser · Serbia", 13949L, 90, 1, "f444c8a55510ff88e103bb91e8dc15186e8dfc1f22645e6b7346b1c4a84e57f9"),
        new CatalogRegion("Radio Browser · Bulgaria", 14039L, 92, 1, "7d7f4d59713aeed685f2c2f60f91aba444c80e79ab0b49e6c9f54f43d55e2e8c"),
        new CatalogRegion("Radio Browser · Republic Of North Macedonia", 14131L, 111, 1, "b93ad101c189aaaec73ac8efb1af492c98e6dfbfa0d79493f54d48e4fefa2c05"),
        new CatalogRegion("Radio Browser · South Africa", 14242L, 96, 1, "1244e0720b835182839bffcd6443a6ee2d93d8b9bcacb7d7ff78e74bbdb29d1f"),
        new CatalogRegion("Radio Browser · Ghana", 14338L, 89, 1, "e0dd053f80bb1bc694890fb444c0d5fd5299ea1a33896d7e2059423b03f984c1"),
        new CatalogRegion("Radio Browser · Norway", 14427L, 90, 1, "d114cf4d02d9fd0cfa5434674e79f00774c84c19edf542420754fabbf540a479"),
        new CatalogRegion("Radio Browser · Ukraine", 14517L, 91, 1, "13531aeaeb7b1a5ed8503bb78e024452a06750b2143d0c5b37178e3492d76f93"),
        new CatalogRegion("Radio Browser · New Zealand", 14608L, 95, 1, "568e2c8d03af72c6135f122ee801fbecd46e3d18566db0ac91c3e8cab1814276"),
        new CatalogRegion("Radio Browser · El Salvador", 14703L, 95, 1, "1019c56458f316c7ccc68ddf1324c4d19241b05ae4a0b036c31ed2053674d71c"),
        new CatalogRegion("Radio Browser · Denmark", 14798L, 91, 1, "988dd166783f6900b01d6e2db5979f6ed85dd0cecb8d83a6d6bdba893b3f5780"),
        new CatalogRegion("Radio Browser · Thailand", 14889L, 92, 1, "b28257b3dbdd57c7c046a33835f01bcb5376cbf9f21bbfb10ca717dda6fa794b"),
        new CatalogRegion("Radio Browser · Macao", 14981L, 89, 1, "c89a2a26a664edb1de80a80792821f64c70dd713cfed548b09e15efdeb5a18a2"),
        new CatalogRegion("Radio Browser · Uganda", 15070L, 90, 1, "36ad5125aab92736e844d89ba57dd86b1825674e87bcb84cd86ddcfa555236a5"),
        new CatalogRegion("Radio Browser · Pakistan", 15160L, 93, 1, "e2ee260f1a786043a36a04954daac9896fae846f547bfe534e28559156987fbd"),
        new CatalogRegion("Radio Browser · Trinidad And Tobago", 15253L, 104, 1, "6c7e48aac7804aad1a67c3b9da555602a2496b6d42b863e4b3fb8d497f3ea175"),
        new CatalogRegion("Radio Browser · Uruguay", 15357L, 92, 1, "b629e419846d40f3ddf306d219123f0a4a2daa827c289e54cfdae70a7371b5a0"),
        new CatalogRegion("Radio Browser · Guyana", 15449L, 91, 1, "9560d57f37df39fd2700cac3647fd003279bdaaa3c049bc3396042b71772d0b5"),
        new CatalogRegion("Radio Browser · Reunion", 15540L, 92, 1, "a90577b6901f4350fe6eec24d13c4441aa4f5fe9d782793ed272943e745aa11e"),
        new CatalogRegion("Radio Browser · Costa Rica", 15632L, 95, 1, "40cdf3b02b7a4770d78cb0605d5f1fa30c77e43e833c964999ed2550736105a1"),
        new CatalogRegion("Radio Browser · Hungary", 15727L, 92, 1, "447c3d94f00c571b292cd9ac8a1e4acedb5f5292f25295fe3371ecda11b69962"),
        new CatalogRegion("Radio Browser · Puerto Rico", 15819L, 96, 1, "5a7778f1a2eaf6d36953e5a0e35020ead2c1850a88e806b112c6b59fcd4caf4b"),
        new CatalogRegion("Radio Browser · Guam", 15915L, 89, 1, "4fc0f9de3c3d17a1fa3197aaf6e2cde9e903a9827814d6954af79733a412c198"),
        new CatalogRegion("Radio Browser · Sweden", 16004L, 91, 1, "78382a038f12f24b90ce61e4d8246c9091f436a38281eaae7718a7aafff50ba5"),
        new CatalogRegion("Radio Browser · US Virgin Islands", 16095L, 102, 1, "78792dea504ce1b1020f60f053ff304f64a638c533d50b9ff7c077fd880e967d"),
        new CatalogRegion("Radio Browser · Romania", 16197L, 92, 1, "3b50f0d1bd576a5ffbb6c970e45cdb4b9d2a481d8cf645848153aae41275acb6"),
        new CatalogRegion("Radio Browser · Taiwan, Republic Of China", 16289L, 110, 1, "e5b42942875ad31b1faa373ad45df8048362914203510a756e3a840cba0ecb26"),
        new CatalogRegion("Radio Browser · Nigeria", 16399L, 92, 1, "6e8fa9931559dc4d9a5badc39347bb72ed618c6f47529ac2ef0f9c28d55075ea"),
        new CatalogRegion("Radio Browser · Saint Kitts And Nevis", 16491L, 106, 1, "d0dab8a65913b99737732466356f1d9917be4c8366768e61f944843db7ad137e"),
        new CatalogRegion("Radio Browser · Nepal", 16597L, 90, 1, "97f19e7954e732eb4d32398bdee01f0b23d57d8cb0a783e6671c22fc450b3d82"),
        new CatalogRegion("Radio Browser · India", 16687L, 90, 1, "011f5de5aff36480139a3d5eac67101b1da08bdcd6c27b795082e1de1672d762"),
        new CatalogRegion("Radio Browser · Isle Of Man", 16777L, 96, 1, "64e0b41d319ca14c04bd64fa3d2ae5d60b2e898f9ed6dadf3aa47a681a39eda5"),
        new CatalogRegion("Radio Browser · Iceland", 16873L, 92, 1, "c50992a189062d9c072fd6f6e2211d9f84c3101f1ee94b455028b294a8e38c31"),
        new CatalogRegion("Radio Browser · Jamaica", 16965L, 92, 1, "c4719faca738e0c1eb116b092ce894ed9119438d403449c7a2997762b225cbbc"),
        new CatalogRegion("Radio Browser · Singapore", 17057L, 94, 1, "5aa50d01fa0610cbeb99a4d3b7b37df93be601badd45bcd1d3143193e6535914"),
        new CatalogRegion("Radio Browser · Malta", 17151L, 90, 1, "b28f68f8c3e190740ad087a765c5f7c225e721eb4acae0652c2a436c2f8631d9"),
        new CatalogRegion("Radio Browser · Oman", 17241L, 89, 1, "515d98c42f6036e6313e8d4301da42453071db29a1012f2e336179c7d4c91b60"),
        new CatalogRegion("Radio Browser · Rwanda", 17330L, 91, 1, "ba2fbc74d5b3c0f8d95ce03dd84f9bb281c8d4dd98d1e5520bb974fd5e643820"),
        new CatalogRegion("Radio Browser · Kosovo", 17421L, 91, 1, "df2ea4b224dd58d48d2603de4f27e16c671a539cd3fa1142926b13af3b3cd347"),
        new CatalogRegion("Radio Browser · The United States Minor Outlying Islands", 17512L, 125, 1, "d1b0310afd3496480dbb8185c93b6eeb405abb22051d3b4836c5d696a624be07"),
        new CatalogRegion("Radio Browser · Paraguay", 17637L, 93, 1, "73ace3a057dd2e195f9bc63b66f34cf91715f0fc9d7d0440d43f0476395bc6c5"),
        new CatalogRegion("Radio Browser · Guatemala", 17730L, 94, 1, "cb299e27e5bed70a60c162fcf730c060aeda1c589fe25ba7368b9b9e100e282b"),
        new CatalogRegion("Radio Browser · South Sudan", 17824L, 96, 1, "457445216548d060fef8abaa6e0ee336902e304a72d855995a8d776b65f38b4a"),
        new CatalogRegion("Radio Browser · Cuba", 17920L, 89, 1, "b603c9361d38cb856fba5ec1e6b15c5fe42e5d5fd745d9ce15f92e1dd39bc5a1"),
        new CatalogRegion("Radio Browser · The Bahamas", 18009L, 96, 1, "bcfe51139b51f38286d9c3483b5faad02758c3c7476afd464eb2cff0d0177650"),
        new CatalogRegion("Radio Browser · Barbados", 18105L, 93, 1, "9202cd1d17e0188cb04e81fa34f93037118d28f2b7e33017173149929de5d486"),
        new CatalogRegion("Radio Browser · Kenya", 18198L, 90, 1, "0d2d4e33da80ac864a88e9751b379e74577b1cdff4b93bc7e4decf510eaa1043"),
        new CatalogRegion("Radio Browser · Malaysia", 18288L, 93, 1, "63e46908a3816069f14b8a2c7cef653828aac30f9b0867fa4cc76cb4c703205c"),
        new CatalogRegion("Radio Browser · Vietnam", 18381L, 92, 1, "c719658c620f527d0cf3e3a234aae4a2110008d12d188982072fa931bf6adb14"),
        new CatalogRegion("Radio Browser · Bolivarian Republic Of Venezuela", 18473L, 117, 1, "ebb3802f431b34a59755a269a439e7084ddc4dae0f2015e19a2329e9f56b3454"),
        new CatalogRegion("Radio Browser · Uzbekistan", 18590L, 95, 1, "59a60dbc9220b01f549534bd6965f4bd4d368e8aec54bbb1906ef24827aa92cf"),
        new CatalogRegion("Radio Browser · Bangladesh", 18685L, 95, 1, "ea99329c9976964a28cf87d73ebadaf293657952ff922163d405e0e757a0b3da"),
        new CatalogRegion("Radio Browser · Luxembourg", 18780L, 95, 1, "85334d05331ad68c24f1eb4259a902ed37428b7523bac920c6f77b7e5741c14c"),
        new CatalogRegion("Radio Browser · Ecuador", 18875L, 92, 1, "c172f952149426bac3b7923a6d090ca12eb02b336b402251a0a2b7aa1f780108"),
        new CatalogRegion("Radio Browser · Czechia", 18967L, 92, 1, "f98335f1899148891a2223d22f9237da5e346870d8690545bc65037ebeab9d10"),
        new CatalogRegion("Radio Browser · Morocco", 19059L, 92, 1, "dc16a69a982cb010da7cae9091d0600cd4f50cc3e6f71cc6a020c17159c43dc9"),
        new CatalogRegion("Radio Browser · Cyprus", 19151L, 91, 1, "c21d888cb56c3bdc3bf31554fd920a955f229871b045e1c3a79303bfc558b32c"),
        new CatalogRegion("Radio Browser · Senegal", 19242L, 92, 1, "42f14c04d4539ebb61c82191899bb89cda80c72149ab4674aba5a4eb35934202"),
        new CatalogRegion("Radio Browser · Bahrain", 19334L, 92, 1, "ae280cf7c480aff66a045566e5ec1e833e12e1448cef9f53ac725b548d83b85a"),
        new CatalogRegion("Radio Browser · Coted Ivoire", 19426L, 97, 1, "e55a839c777ea08b87622db498232089959443a31c190b8ddba2cfd5f1c7007c"),
        new CatalogRegion("Radio Browser · Namibia", 19523L, 92, 1, "e016a6ff7b544d921f0532c4390394ccecf788158bbe2ac1234060b7119bcd8e"),
        new CatalogRegion("Radio Browser · Angola", 19615L, 91, 1, "1638605f2b8e3be67d88b4b59883a9247e869d3d3cc291257119641527c25177"),
        new CatalogRegion("Radio Browser · Estonia", 19706L, 92, 1, "23c9ed8300d5896f8f516c6fb8701c1c0ea69753fa6103206aeb9dc0a62ac106"),
        new CatalogRegion("Radio Browser · Jordan", 19798L, 91, 1, "fda191b1c494d85756bda19906e7e4f6f50a5d634f720d860f54c09532f3eaab"),
        new CatalogRegion("Radio Browser · Hong Kong", 19889L, 94, 1, "82fe35f87272cca86f8ff681280a37062946c4064cfe8a11d58e74551572b1e3"),
        new CatalogRegion("Radio Browser · State Of Palestine", 19983L, 103, 1, "e5b60d0c373d40c1c16aee0982866f3b46e520606e1bfd7a05cacadb8ae0c39b"),
        new CatalogRegion("Radio Browser · Qatar", 20086L, 90, 1, "d8999d7a2ab28c5d4704ba56beae83fd760c89dd834f958ecd696864ed6d9d92"),
        new CatalogRegion("Radio Browser · Iraq", 20176L, 89, 1, "0563d41c3c256f1f6e61fce0d677521a1228929fed6aa2a9b99101e2775a622e"),
        new CatalogRegion("Radio Browser · Panama", 20265L, 91, 1, "76adad2af819df412073fbe34bab4b6410b097914989a35a8a1cbaf067566e63"),
        new CatalogRegion("Radio Browser · Aland Islands", 20356L, 98, 1, "ce16677be5625fabb67f36b8fcb787bd4ca1cea04956157d76dacdff0ba94925"),
        new CatalogRegion("Radio Browser · Turkmenistan", 20454L, 97, 1, "b2114ca99bcda1a1a099f0eeead9170260e399e2720c2dcd973fa0a26ee886b7"),
        new CatalogRegion("Radio Browser · Albania", 20551L, 92, 1, "4aaa2254fc3091e514f419e252619759ce15e09aeb6e32a318c582638716cccf"),
        new CatalogRegion("Radio Browser · The Faroe Islands", 20643L, 102, 1, "1dd941abd46ec25c863a9e650cbf6093e8a919872ba3927b51f6ee6484e2f73d"),
        new CatalogRegion("Radio Browser · Latvia", 20745L, 91, 1, "b9534a94f4e96b49d980b033b9d71266951e7a42e1c7b17ba536821b5ab8b827"),
        new CatalogRegion("Radio Browser · Libya", 20836L, 90, 1, "e3a3602001bcb32b78b9c011167885a204ca120f59b905831b25c8797646d9d3"),
        new CatalogRegion("Radio Browser · Bonaire", 20926L, 92, 1, "933971d88ffd33c6bd04086809095f6239f2dedfc2afc2f8ac1f6bd635a69ca2"),
        new CatalogRegion("Radio Browser · Gibraltar", 21018L, 94, 1, "4960bf3e65ee5b0fea55853cf5c0e143d914ba8a0d5a84ba4d39299bb41c9f99"),
        new CatalogRegion("Radio Browser · Malawi", 21112L, 91, 1, "2b3731845fc642e7accfaf64109958f31193c412ac422ea732e4b08c3b143616"),
        new CatalogRegion("Radio Browser · Slovenia", 21203L, 93, 1, "2f014c84f023618ed61554143f0dd52afcdf26493a90fb1f54ad4a3e51766a43"),
        new CatalogRegion("Radio Browser · Haiti", 21296L, 90, 1, "f8f9dea0457a342f17592097343ddb36c165c5db01587f158f562464016068d8"),
        new CatalogRegion("Radio Browser · Peru", 21386L, 89, 1, "5c36905535f3bdaf5a83487c3fa1d4613e868ab0e4cda0b20efe30ea7b9ef0ec"),
        new CatalogRegion("Radio Browser · Bolivia", 21475L, 92, 1, "d9f701d25e6a295262727d22d5bb49e528266c3ac31387b6a7938b52ecdcba23"),
        new CatalogRegion("Radio Browser · Montenegro", 21567L, 95, 1, "36d37fb2449c1cbcba5884f00629630bd1c2f8ac33f96c01e99910acfd31a21b"),
        new CatalogRegion("Radio Browser · Tonga", 21662L, 90, 1, "47f022386577166028deabef8fa50083a0b1e29232ca4f209e2b162bb707a964"),
        new CatalogRegion("Radio Browser · Azerbaijan", 21752L, 95, 1, "33a05f40d565d448d9534eba14a600af66c08cbd7c8154d8ce5246cde218a1e2"),
        new CatalogRegion("Radio Browser · Antigua And Barbuda", 21847L, 104, 1, "040e385289223f600dfc58cd294161ac44f5851327ed7692e4b2e0ee6362c67b"),
        new CatalogRegion("Radio Browser · Guadeloupe", 21951L, 95, 1, "b82c508ccd32af52c428fb768752188d049b4778861157aca4e9ef9544996aee"),
        new CatalogRegion("Radio Browser · The Republic Of Moldova", 22046L, 108, 1, "c3ae873b54be7f1f0df06bfec9828b4bf81218a6d932be543aa47deed0f6c4fb"),
        new CatalogRegion("Radio Browser · Saint Pierre And Miquelon", 22154L, 110, 1, "cf5780f634ddf72d522df5f0f23d8dcd60da031b63f95c608eb56ed34cdf36ab"),
        new CatalogRegion("Radio Browser · Armenia", 22264L, 92, 1, "13d8a38900930fb08f6148a5b337f046b74d887f465631950311b468cd2369ba"),
        new CatalogRegion("Radio Browser · Brunei Darussalam", 22356L, 102, 1, "271ed5906ff9bd5fb3ca112a8b38039ce5820c727f88939e96bd30678f94480e"),
        new CatalogRegion("Radio Browser · Cameroon", 22458L, 93, 1, "57aa354c4e1fb51b7a77b4958287967cf1b89aba645d7a5dc5bc33ba12adb8e9"),
        new CatalogRegion("Radio Browser · Saint Vincent And The Grenadines", 22551L, 117, 1, "74a1d1caea3eac72c95fbadfc303f1760d4d8e28f2fbcfd724e5577950f6614f"),
        new CatalogRegion("Radio Browser · Martinique", 22668L, 95, 1, "7fa0a5ba20d8528915154d5743ddd74aed8b7b818fa23dc780290b32e2406d1a"),
        new CatalogRegion("Radio Browser · Sri Lanka", 22763L, 94, 1, "f28363234167fbcefa6ca26164f8145a6119022cc8bd24e26e9e727bcdf588e5"),
        new CatalogRegion("Radio Browser · The Falkland Islands Malvinas", 22857L, 114, 1, "541f70cecf6014ea202e736229210a17f9954c6e6e867292f3338c72afaa57c0"),
        new CatalogRegion("Radio Browser · The Cayman Islands", 22971L, 103, 1, "b5a6a841a43549b29edd581174798427db748dfd164f066198322d9b04032f05"),
        new CatalogRegion("Radio Browser · Saint Lucia", 23074L, 96, 1, "7ef70253808681cf0d8e7d713abc76b68ab2540ccdada592737e5128fbf9456f"),
        new CatalogRegion("Radio Browser · British Indian Ocean Territory", 23170L, 115, 1, "2d5192d2fe0c2af8e04afa3b8b44575362cd989b8722b955e36032bf4fa37e5b"),
        new CatalogRegion("Radio Browser · Grenada", 23285L, 92, 1, "5cd37ea920b6f9e464108542ba2104591873c5cc19fe8deb788b64f50062cee8"),
        new CatalogRegion("Radio Browser · British Virgin Islands", 23377L, 107, 1, "3f33086ddc563e9c94bdc7919296934baa2337a6491f803417ce67eb6b5255e6"),
        new CatalogRegion("Radio Browser · Vanuatu", 23484L, 92, 1, "7915bfaa0e5f680f60d04e8ec79ab4c9813556ba39df5e25a4f12232ec2190d0"),
        new CatalogRegion("Radio Browser · Cabo Verde", 23576L, 95, 1, "abb4c5533a9768da59480200742d422f696565e8ad0a221f9a184be10620ee11"),
        new CatalogRegion("Radio Browser · Aruba", 23671L, 90, 1, "693cd96e69a7741ccd89256d86692b8a967d398eeff2c0901d04ce54531d4818"),
        new CatalogRegion("Radio Browser · United Republic Of Tanzania", 23761L, 112, 1, "f0394b87910c64d856e7b76d8ec5b95d3af1cf4ca79155d38322b1bc78f20fba"),
        new CatalogRegion("Radio Browser · Zimbabwe", 23873L, 93, 1, "4d3c91e7bca1c0c5bbb661bc94d19a6ac5f676d1a72dc37138de023f9877aab7"),
        new CatalogRegion("Radio Browser · Nicaragua", 23966L, 94, 1, "ad0080dff6e5e928c4422195ed1be4bfd5c225925df3579bcbeb9c6a965ff526"),
        new CatalogRegion("Radio Browser · Jersey", 24060L, 91, 1, "2f22f1b4a25a8eb065769aac6b398b5ee8dbde362545f57508367aec73a07bab"),
        new CatalogRegion("Radio Browser · French Guiana", 24151L, 98, 1, "0b9b4ea81c8335e2c0bd0092b0741f72802e22a4d07c8978458604ce65fb86d2"),
        new CatalogRegion("Radio Browser · Sierra Leone", 24249L, 97, 1, "1a21e8ef135785d02836ecef8f29bd26ca96619b6195f936b0bc888905700a70"),
        new CatalogRegion("Radio Browser · American Samoa", 24346L, 99, 1, "e29da59a4b4ab838a48a884e55b2bcd041fdd1d3cf37bc995973316a5666b131"),
        new CatalogRegion("Radio Browser · Kyrgyzstan", 24445L, 95, 1, "5a521249826b55501c47ca69dc0319360f52f05b0cc09ec6798c08b91e7427a6"),
        new CatalogRegion("Radio Browser · The Sudan", 24540L, 94, 1, "6d8aada009ed1f2dc756facc5743d347a781ea6b25efbba196a0d977cec161f4"),
        new CatalogRegion("Radio Browser · Dominica", 24634L, 93, 1, "e8755fd2ea64fb4f525de3e81b5f33e0330f559a7b939851907aa621c3b42797"),
        new CatalogRegion("Radio Browser · Greenland", 24727L, 94, 1, "7e80e1b8f8fc897181a5e35ce195a066f2db631ad70162ff1184efbf514a4d16"),
        new CatalogRegion("Radio Browser · Maldives", 24821L, 93, 1, "f9162ce73bcec5c5a347bfd8a8c5160356b0c8f69389496cef798953ab11aa56"),
        new CatalogRegion("Radio Browser · Curacao", 24914L, 92, 1, "3b7af16532262284b1c28a426411f7ef250a83f4fd01942fc197d49551950ed8"),
        new CatalogRegion("Radio Browser · Botswana", 25006L, 93, 1, "7b7b4f912d7ed132eecdeb6d01023f452aae0ff882cd1694b5a8b801c637f8f4"),
        new CatalogRegion("Radio Browser · Gabon", 25099L, 90, 1, "a1a00b2357d44ebb04d5d37e9e42dac05a75d1f8cccbfe31625cb6e444740b18"),
        new CatalogRegion("Radio Browser · Mongolia", 25189L, 93, 1, "b7ef1a18f2158d63992f4daf9d5921f719edb373253e1eb33b09bb524197cb1d"),
        new CatalogRegion("Radio Browser · Eritrea", 25282L, 92, 1, "5fb463b6a089720dc48a63d26c57cce14d8da5d136c02ae5bdd5a8cb8790e3cb"),
        new CatalogRegion("Radio Browser · Madagascar", 25374L, 95, 1, "9dbc9ad49b63db182fcca30c9699c7c2bb06a628c64ccdc4abb4ed410205f032"),
        new CatalogRegion("Radio Browser · Cambodia", 25469L, 93, 1, "f565b574de92f6e5b02a9b6ba08e5a901387640ad8aff8968ce230804c488d60"),
        new CatalogRegion("Radio Browser · Andorra", 25562L, 92, 1, "7e21084e0b5dd6bf414f52de2e0c409086936c56e60f261bd53082fdeec994bb"),
        new CatalogRegion("Radio Browser · Antarctica", 25654L, 95, 1, "784c9f1d1d441246c99646d53826d5b363f36e35f700ecc5dc401b2e4e67d5f1"),
        new CatalogRegion("Radio Browser · The Democratic Republic Of The Congo", 25749L, 121, 1, "c2c5cdbfdc69f7bf55190fc181030965a92a0b3e2a1c76c8e5667a7fb164d419"),
        new CatalogRegion("Radio Browser · Mozambique", 25870L, 95, 1, "fb9a5897dceae1fd4e5d39ac1fe8efe8fc8a15105809560142b9b974f44870f3"),
        new CatalogRegion("Radio Browser · Georgia", 25965L, 92, 1, "f58ca4c20c9a327bfd0314780fcd1dff02eea370e60f54d1b0832cb1f44abbf8"),
        new CatalogRegion("Radio Browser · French Polynesia", 26057L, 101, 1, "5d8bed0397612578201ba3391730d4133bd3f80ac5b6197984c3a239adfce85d"),
        new CatalogRegion("Radio Browser · Zambia", 26158L, 91, 1, "d8a6d77e9752a6ddaa793219f1886d05201a94bf0cecbc0aca1b321f15cd6656"),
        new CatalogRegion("Radio Browser · Belize", 26249L, 91, 1, "363c537fe68550378ec01b34a316ee7bcae562ae6987d2e91f36ebcd491eace5"),
        new CatalogRegion("Radio Browser · Somalia", 26340L, 92, 1, "09851987ef2bd2e30bb3c19f4c10374bce856ac6b01d9be12b732f3ca116f233"),
        new CatalogRegion("Radio Browser · Suriname", 26432L, 93, 1, "0c68498a6a3d2475d8181b18512f1f7269a96f3ad1be387de84d3910cd650415"),
        new CatalogRegion("Radio Browser · Kuwait", 26525L, 91, 1, "6eb762d1af2f05b973cd2b90eb3b42f577d1bf71f450c6cef4d556a17395d86b"),
        new CatalogRegion("Radio Browser · Mali", 26616L, 89, 1, "b3f5fa7f622f1e0d4ac967f83600240eaf9cd3525cc7c33a6ce4160b2c6c33c3"),
        new CatalogRegion("Radio Browser · The Democratic Peoples Republic Of Korea", 26705L, 125, 1, "7bfa17f16531eb5cd1b259537022ab03226c0368d3b08df957c819547cd6a77c"),
        new CatalogRegion("Radio Browser · Anguilla", 26830L, 93, 1, "1d470968894ccfa7e04a88b9cbfccdf1863b86afd3e8a0bb128346362436264c"),
        new CatalogRegion("Radio Browser · The Cocos Keeling Islands", 26923L, 110, 1, "408f523350e36a0b6d6d57cf89235a0abd13be7112053045935cedb3aa9d9dd9"),
        new CatalogRegion("Radio Browser · The Lao Peoples Democratic Republic", 27033L, 120, 1, "12aaf4c58b89d91a376070eea0439d0ec9c5ac17649204ade7a6f6b6bf08f0ce"),
        new CatalogRegion("Radio Browser · Togo", 27153L, 89, 1, "1849349094c93c69e5ed6fb1015418397329ba2f6b54b83b8c1180b63ffda743"),
        new CatalogRegion("Radio Browser · The Central African Republic", 27242L, 113, 1, "ded4bd1d69781fa1ee2440e61e88c0c62d20afd730093b62e1b6da6209fc7cb7"),
        new CatalogRegion("Radio Browser · Mayotte", 27355L, 92, 1, "d502c0499640732849de599cf5372d8a19bf64967bb598b949e8784b77fa24f4"),
        new CatalogRegion("Radio Browser · Mauritius", 27447L, 94, 1, "1e4b845454d25e8fe7073586c7cd1c93776da464fc365d36f1efb9dbe7efc3ad"),
        new CatalogRegion("Radio Browser · XX", 27541L, 87, 1, "d678b94ecfdef4928384798ef62e774c53b0e7195f60d9b09c6e3db4551d4200"),
        new CatalogRegion("Radio Browser · New Caledonia", 27628L, 98, 1, "ba6e28972dd5f1986b1bb03de4d8feaa6943dcd642657d1bb9595ecf2a9e6a19"),
        new CatalogRegion("Radio Browser · The French Southern Territories", 27726L, 116, 1, "cd58227fb2e08545b1f98c521d75bcf0f3f95f1e8a07f1cfb5c519e89d0fa159"),
        new CatalogRegion("Radio Browser · Seychelles", 27842L, 95, 1, "63ecf88273d706c81ecb049e9152954c3eb0a08500cb4719e1feb5d105d0c10e"),
        new CatalogRegion("Radio Browser · The Marshall Islands", 27937L, 105, 1, "99226f2fba96a7687ff42af46dd13d5e2ad258866d89b3d36b5456c18f1dd847"),
        new CatalogRegion("Radio Browser · San Marino", 28042L, 95, 1, "090d934866a9f854e2cad84808054cf620e2ed4d1b59f9b9417c372d554464b6"),
        new CatalogRegion("Radio Browser · Ascension And Tristan Da Cunha Saint Helena", 28137L, 128, 1, "889cad83b4c87ec914dfb27c27de74e3cf106cd7e12a586dfb679c5f30d46609"),
        new CatalogRegion("Radio Browser · Burundi", 28265L, 92, 1, "c0625b8386a86f34dc37082d253b555d08b225971069b56b1c5e222a079c927b"),
        new CatalogRegion("Radio Browser · The Congo", 28357L, 94, 1, "743ce62cb1599aa0cc260414b78ea06898da939481c536ce7e039e30873aa37d"),
        new CatalogRegion("Radio Browser · Monaco", 28451L, 91, 1, "80104eb1e5dbda3eacf2be8b3b4e06115f0d9159f4a641b5ccaba6efdee09cfe"),
        new CatalogRegion("Radio Browser · Chad", 28542L, 89, 1, "112d5b81b7f3b42e15f01513feeb4e680ff390014c30daf08d1dc6355a4d4acb"),
        new CatalogRegion("Radio Browser · Guinea Bissau", 28631L, 98, 1, "17ca12465e5ef2fc479759ad3d123ed7a9db2164f4a24c878a721ccbc81202a0"),
        new CatalogRegion("Radio Browser · UN", 28729L, 87, 1, "70df20c30b501e8052221f153de76393098b21bf1ede79f39dc7dd0f358a8011"),
        new CatalogRegion("Radio Browser · French Part Saint Martin", 28816L, 109, 1, "441906a0aec38ad3bd33c0bad48b28b76473f4b34fbdb3cfd27cba5f2ca35b93"),
        new CatalogRegion("Radio Browser · Palau", 28925L, 90, 1, "2a81325bed37bdbcd77650123cd4a408adccecd0f0348f4d1af8a5059f43c88a"),
        new CatalogRegion("Radio Browser · Wallis And Futuna", 29015L, 102, 1, "06364f4a28ccfe760c020bc81f5e4044c9f54d3c2ef8ada056f964abcf72035e")};

    /**
     * Common cancellation point. It throws when either the current thread is interrupted or the
     * supplier returns true. Thread.isInterrupted does not clear the flag, so after an interrupt
     * every later check on that thread keeps throwing until some other code clears it.
     */
    public static void checkCancelled(BooleanSupplier cancelled) {
        // CancellationException is an IllegalStateException subclass. The callers therefore catch
        // it before their generic handlers so that it is rethrown as is instead of being wrapped
        // as a read failure.
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) throw new CancellationException();
    }

    /**
     * Returns the stations whose normalized name contains the normalized keyword, in index order.
     * It gives an empty list for a keyword that normalizes to empty. Index or catalog problems
     * surface as IllegalStateException with the cause attached, and cancellation surfaces as
     * CancellationException. A failed or cancelled build leaves index null, so the next call tries
     * again.
     */
    public static ArrayList<Station> search(Context context, String keyword, ShouldAbortWait cancelled) {
        String needle = SearchHistorySync.normalize(keyword);
        // Returns before any cancellation check, lock or store access, so a blank query costs
        // nothing even before the index exists.
        if (needle.isEmpty()) return new ArrayList<Station>();
        checkCancelled(cancelled);
        // The first, unlocked read skips the lock once the index exists. The second read inside
        // the lock stops a thread that waited on the lock from rebuilding an index another thread
        // just published.
        if (index == null) {
            synchronized (lock) {
                if (index == null) {
                    try {
                        VoiceStore store = VoiceStore.getInstance(context);
                        // The index arrives as UTF-8 JSON bytes from the store. The cancellation
                        // supplier is passed along so the load itself can also be abandoned.
                        JSONObject value = new JSONObject(
                                new String(store.loadRadioIndex(cancelled), StandardCharsets.UTF_8));
                        // Schema must be 1, and catalogSha256 must equal the store's hash of the
                        // radio catalog. This ties the index to the same blob whose slices
                        // loadStations will read, so positions and names refer to the right data.
                        // Any mismatch becomes an IOException, which the generic handler below
                        // wraps.
                        if (value.getInt("schema") != 1
                                || !value.getString("catalogSha256").equals(store.getRadioSha256())) {
                            throw new IOException("广播索引版本无效。");
                        }
                        // Each element is a three-item array: region number (position in regions),
                        // station position within that region, and station name.
                        JSONArray array = value.getJSONArray("entries");
                        // Built into a local list and published only at the end, so no reader ever
                        // sees a partial index. nextIndex, declared next, holds per region the
                        // position the next row of that region must carry, starting at zero.
                        ArrayList<IndexEntry> built = new ArrayList<IndexEntry>();
                        // 每个地区的条目必须按序号连续出现
                        int[] nextIndex = new int[regions.length];
                        // The loop checks for cancellation at each row, so a cancel takes effect
                        // within one row of a large index.
                        for (int i = 0; i < array.length(); i += 1) {
                            checkCancelled(cancelled);
                            JSONArray entry = array.getJSONArray(i);
                            int region = entry.getInt(0);
                            int stationIndex = entry.getInt(1);
                            String stationName = entry.getString(2);
                            // Short-circuit order matters: the range test runs first, so
                            // nextIndex[region] is never read or incremented with a bad region.
                            // The post-increment compares first and then advances. For a region
                            // with count 2, its rows must carry 0 and then 1: a repeated 0 fails
                            // because the counter is already 1, and a third row fails on the count
                            // test. Rows of different regions may interleave. A blank name is
                            // rejected because it could never be checked against the slice.
                            if (region < 0 || region >= regions.length
                                    || stationIndex != nextIndex[region]++
                                    || stationIndex >= regions[region].count
                                    || stationName.trim().isEmpty()) {
                                throw new IOException("广播索引无效。");
                            }
                            // Stores the region's name rather than its number, because
                            // loadStations and the match loop look slices up by name.
                            built.add(new IndexEntry(regions[region].name, stationName, stationIndex));
                        }
                        // Each region can contribute at most count rows (consecutive positions
                        // below count). So requiring the total to equal the sum of all counts
                        // forces every region to have exactly count rows. For example, a region
                        // with count 2 that has only one row leaves the total one short, and the
                        // build fails.
                        int expected = 0;
                        for (CatalogRegion region : regions) expected += region.count;
                        if (built.size() != expected) throw new IOException("广播索引不完整。");
                        // Last cancellation check before publishing. A cancel here still leaves
                        // index null, so no caller sees an index from a build that was abandoned.
                        checkCancelled(cancelled);
                        // Volatile write under the lock. From here on, the unlocked check at the
                        // top of search skips the whole build.
                        index = built;
                    } catch (CancellationException e) {
                        // Passed through unwrapped, so callers can tell a cancelled search apart
                        // from a broken index.
                        throw e;
                    } catch (Exception e) {
                        // Every other failure is wrapped, including JSON errors, missing keys,
                        // store errors and the validation IOExceptions above. Because index was
                        // not assigned, the next search retries the build from scratch.
                        throw new IllegalStateException("广播搜索索引读取失败，请重试。", e);
                    }
                }
            }
        }
        // Reads the volatile field once, so the scan below uses one consistent list even if index
        // is reassigned meanwhile.
        ArrayList<IndexEntry> entries = index;
        java.util.ArrayList<Station> result = new java.util.ArrayList<Station>();
        if (!needle.isEmpty()) {
            checkCancelled(cancelled);
            // Second way to build the index, taken only if index is still null at this point. It
            // follows the same lock-and-recheck pattern, but takes names and positions straight
            // from each region's verified slice. Rows built this way always pass the name check in
            // the match loop.
            if (entries == null) {
                synchronized (lock) {
                    entries = index;
                    if (entries == null) {
                        // 逐个读取地区目录来建立索引
                        entries = new ArrayList<IndexEntry>();
                        // Region names are copied in table order, so rows come out grouped by
                        // region and in table order.
                        String[] regionNames = new String[regions.length];
                        for (int i = 0; i < regionNames.length; i += 1) regionNames[i] = regions[i].name;
                        for (String region : regionNames) {
                            checkCancelled(cancelled);
                            // Each region goes through loadStations, which verifies and caches it.
                            // With the four-region cache limit, this pass pushes out regions
                            // cached earlier.
                            ArrayList<Station> stations = loadStations(context, region, cancelled);
                            for (int i = 0; i < stations.size(); i += 1) {
                                checkCancelled(cancelled);
                                // The row's position is the station's position in the copied list,
                                // which has the same order as the slice's JSON array.
                                entries.add(new IndexEntry(region, stations.get(i).name, i));
                            }
                        }
                        checkCancelled(cancelled);
                        // Published under the lock like the other build, so at most one of the two
                        // builds fills index.
                        index = entries;
                    }
                }
            }
            // No region is loaded at the start. Region names come from the regions table and none
            // of them is empty, so the first matching row always triggers a load.
            String currentRegion = "";
            java.util.ArrayList<Station> currentStations = null;
            // Scans every row, loading slices only for matches, so the cost grows with the index
            // size plus one slice load per change of region among the matches.
            for (IndexEntry entry : entries) {
                checkCancelled(cancelled);
                // Plain substring test on the normalized forms. For example, a stored form "jazz
                // fm" matches a needle "fm", while a needle longer than the stored form never
                // matches.
                if (!entry.normalizedName.contains(needle)) continue;
                // Reloads only when the region changes between consecutive matches. Matches
                // grouped by region cost one load per group. If matches of several regions
                // interleave, each switch calls loadStations again, which may be served from
                // stationCache.
                if (!currentRegion.equals(entry.region)) {
                    currentStations = loadStations(context, entry.region, cancelled);
                    currentRegion = entry.region;
                }
                // Guards against an index that disagrees with the catalog slices: the position
                // must exist in the loaded list, and the name there must equal the indexed name
                // exactly, not just in normalized form. The exception is not caught in this
                // method, so results gathered so far are discarded.
                if (entry.index >= currentStations.size()
                        || !currentStations.get(entry.index).name.equals(entry.stationName)) {
                    throw new IllegalStateException("广播搜索与目录版本不符。");
                }
                // Adds the Station from the copy loadStations returned. The list is the caller's
                // own, but the Station objects are the same ones held in stationCache.
                result.add(currentStations.get(entry.index));
            }
        }
        // Returns an empty list when nothing matches; the result is never null.
        return result;
    }

    /**
     * Returns a new list of the stations in one region, or an empty list if no entry in regions
     * has that name. Loaded regions are cached. Read, hash, parse or address failures become
     * IllegalStateException with the cause attached, and nothing is cached in that case.
     */
    public static ArrayList<Station> loadStations(Context context, String requestedRegion,
                                                          BooleanSupplier cancelled) {
        checkCancelled(cancelled);
        // The reader is created at the start of every call, including calls answered from the
        // cache; only its readRadioBytes is used below, with a slice's size and offset.
        app.callbacks.MultiCallback store = new app.callbacks.MultiCallback(context, cancelled,
                19);
        // "国外" is an alias for "国际广播". Both names resolve to the same slice and share one cache
        // key, and Station objects record the resolved name.
        String region = "国外".equals(requestedRegion) ? "国际广播" : requestedRegion;
        synchronized (stationCache) {
            // The lookup and the copy happen inside the lock, so a concurrent eviction or put
            // cannot interleave with them. The copy lets callers change their list without
            // touching the cached one.
            ArrayList<Station> cached = stationCache.get(region);
            if (cached != null) return new ArrayList<Station>(cached);
        }
        // Linear scan by exact name; the first table entry with that name is used.
        for (CatalogRegion candidate : regions) {
            if (!candidate.name.equals(region)) continue;
            try {
                // Reads exactly size bytes starting at offset. For example, "北京" reads 248 bytes
                // starting at byte 532.
                byte[] bytes = store.readRadioBytes(candidate.size, candidate.offset);
                StringBuilder actual = new StringBuilder();
                // SHA-256 of the slice turned into hex. The mask b & 255 maps a signed byte to 0
                // to 255, so -1 prints as "ff", not as a long run of f's. Locale.ROOT keeps the
                // digits ASCII, and 32 digest bytes give 64 characters.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                    actual.append(String.format(Locale.ROOT, "%02x", b & 255));
                }
                // The digest is checked before any parsing, so wrong, shifted or damaged bytes
                // fail here instead of being parsed as stations.
                if (!actual.toString().equals(candidate.sha256)) {
                    throw new IOException("广播目录校验失败。");
                }
                String content = new String(bytes, StandardCharsets.UTF_8);
                JSONArray array = new JSONArray(content);
                // The element count must match the table, because index rows for this region
                // assume positions 0 to count minus 1.
                if (array.length() != candidate.count) {
                    throw new IOException("广播条目信息不完整。");
                }
                ArrayList<Station> result = new ArrayList<Station>();
                for (int i = 0; i < array.length(); i += 1) {
                    JSONObject value = array.getJSONObject(i);
                    // Every address must parse as a URL. A malformed one throws, which fails the
                    // whole region rather than skipping that one address.
                    JSONArray addresses = value.getJSONArray("urls");
                    ArrayList<String> playable = new ArrayList<String>();
                    for (int j = 0; j < addresses.length(); j += 1) {
                        String url = addresses.getString(j);
                        URL parsed = new URL(url);
                        // Keeps only http or https addresses that have a host and no user-info
                        // part. Addresses that fail these checks are dropped without an error, as
                        // long as the station keeps at least one address.
                        if (("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                                && parsed.getHost() != null && parsed.getUserInfo() == null) {
                            playable.add(url);
                        }
                    }
                    // A blank name or a station with no accepted address fails the whole region.
                    // The name is then stored untrimmed, and search compares against it with exact
                    // equality.
                    if (value.getString("name").trim().isEmpty() || playable.isEmpty()) {
                        throw new IOException("广播条目信息无效。");
                    }
                    // Stations keep their JSON order, so position i in this list is the position
                    // the index refers to.
                    result.add(new Station(region, value.getString("name"),
                            playable.toArray(new String[0])));
                }
                // 最多缓存 4 个地区，超出时移除最早放入的
                synchronized (stationCache) {
                    // Eviction by insertion order. With four regions held, the oldest insertion is
                    // removed before the put, so the cache never grows past four. A put for a key
                    // already present does not move it in LinkedHashMap's insertion order.
                    if (stationCache.size() >= 4) stationCache.remove(stationCache.keySet().iterator().next());
                    stationCache.put(region, result);
                }
                // Returns a copy so the caller cannot change the list now held in the cache.
                return new ArrayList<Station>(result);
            } catch (CancellationException e) {
                // Rethrown before the generic handler, which would otherwise wrap it, because
                // CancellationException is itself an IllegalStateException.
                throw e;
            } catch (Exception e) {
                // Nothing was cached on this path, so a later call reads and verifies the slice
                // again.
                throw new IllegalStateException("广播目录读取失败，请重试。", e);
            }
        }
        // Reached only when no entry in regions has the requested name, after alias mapping.
        return new ArrayList<Station>();
    }
}
