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
 * Holds the station catalog as fixed regions of one packed blob, plus a name index for search. The
 * index is guarded by lock, and stationCache by its own monitor.
 */
public final class RadioCatalog {
    /**
     * Null until the first search loads it. Here it is written only while holding lock but read
     * without it, which is why it is volatile.
     */
    public static volatile ArrayList<IndexEntry> index;
    /**
     * Keyed by the resolved region name and holds at most four lists. Touch it only inside
     * synchronized (stationCache).
     */
    public static final LinkedHashMap<String, ArrayList<Station>> stationCache = new LinkedHashMap<>();
    public static final Object lock = new Object();

    /**
     * One index row. index is the station's position within its region's list, and it must line up
     * with the list loadStations returns.
     */
    public static final class IndexEntry {
        public final String region, stationName, normalizedName;
        public final int index;

        public IndexEntry(String region, String stationName, int index) {
            this.region = region;
            this.stationName = stationName;
            // Normalized once here, so each search does not normalize every name again.
            this.normalizedName = SearchHistorySync.normalize(stationName);
            this.index = index;
        }
    }
    public static final class Station {
        public final String region, name;
        public final ArrayList<String> urls;

        public Station(String region, String name, String... urls) {
            this.region = region;
            this.name = name;
            // Copies the varargs array into a list this station owns.
            this.urls = new ArrayList<String>(Arrays.asList(urls));
            String first = null;
            if (!this.urls.isEmpty()) {
                first = this.urls.get(0);
            }
        }
    }
    /**
     * One region's slice of the blob: size bytes starting at offset, holding count stations.
     * sha256 is the lowercase hex digest of exactly those bytes.
     */
    public static final class CatalogRegion {
        public final String name, sha256;
        public final long offset;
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
     * ends at 29431 + 104 = 29535. Changing one size means shifting every later offset. The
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
        new CatalogRegion("Radio Browser · The United States Of America", 9102L, 114, 1, "b84732d614aabe0e80f770ec21f67370b4dafab965f8b3ef99b60c0f047598e5"),
        new CatalogRegion("Radio Browser · The Netherlands", 9216L, 101, 1, "4692b8b5b356814a3626a000f4266592ce400717848300d89724932591b95e61"),
        new CatalogRegion("Radio Browser · Germany", 9317L, 93, 1, "dad60374bea73b7091b4f9f087836d7e37bd5de20a79c28f09e05b7028330680"),
        new CatalogRegion("Radio Browser · Argentina", 9410L, 95, 1, "fd10006cdff9d601639999be9e3a29337f9e0097ceda9370f3103949f5610f70"),
        new CatalogRegion("Radio Browser · Slovakia", 9505L, 94, 1, "2346bc7fd11b997f2c2fbdf339d24fd711597f116538c174d6e7c93a87fe15c7"),
        new CatalogRegion("Radio Browser · Poland", 9599L, 92, 1, "ef800413ce69a7350aec8178d6b60309dee45c99836ea6fddd24a6d3328af085"),
        new CatalogRegion("Radio Browser · France", 9691L, 92, 1, "9aa1374ae40552420b2675a33b88ba729befbc952c53f2a976b02ebc746ed1b3"),
        new CatalogRegion("Radio Browser · Italy", 9783L, 91, 1, "69a10792a4db4239bd17db88fb0f4f71c77f4e6e88a005fb0ac61ca33771e3c5"),
        new CatalogRegion("Radio Browser · The Russian Federation", 9874L, 108, 1, "9d91bb7b470eebb5be67425100dde37ae94a12ba8f1812b9bed034a5146223b0"),
        new CatalogRegion("Radio Browser · Indonesia", 9982L, 95, 1, "8702306a40d3cf02de0920cb3d11e21abb3f88d2ab1d079790a1542adcf7b1b3"),
        new CatalogRegion("Radio Browser · Bosnia And Herzegovina", 10077L, 108, 1, "2596b5f8e8240443057812b0968cdc7ff8e76a30d931718e5e4fd6c8e883af24"),
        new CatalogRegion("Radio Browser · Finland", 10185L, 93, 1, "f8f472ebdabdedfd6e7571cbe175dc7e450054d01bbfa4752690374a11e8e5ea"),
        new CatalogRegion("Radio Browser · Afghanistan", 10278L, 97, 1, "134f6a92391075ca360eb316aa9401d054035d6b9171407b726e408ada308e53"),
        new CatalogRegion("Radio Browser · Chile", 10375L, 91, 1, "b02e0e370e1a43f487f9d4374da7f96004cc3b819dfa759813611fb848f44897"),
        new CatalogRegion("Radio Browser · Colombia", 10466L, 94, 1, "111e30a95e6f32acf8fef962930b1aa5d8f8763513b1cccce680662ff0e0ca88"),
        new CatalogRegion("Radio Browser · Canada", 10560L, 92, 1, "f2ecd6027f552651c6529e08e3759788e5b42859038fa7b4671270d12401e84e"),
        new CatalogRegion("Radio Browser · Mexico", 10652L, 92, 1, "b69cd9dc69865337541fcc0816fb77c66a6142b28d24b2cda132eede9e3bb54a"),
        new CatalogRegion("Radio Browser · The Philippines", 10744L, 101, 1, "ccbdf8265760f6ae68d8e3be79eed6def5d1d1854d393257c2b00c880b63aa48"),
        new CatalogRegion("Radio Browser · Australia", 10845L, 95, 1, "d9b255ed33c64a780a9d6d9f981e801434ad24ee5a6a80cd5925906925f3307d"),
        new CatalogRegion("Radio Browser · Brazil", 10940L, 92, 1, "385e43c7a09d663c330075445d05c59e0043c19063e9d30f25381da083fb8a38"),
        new CatalogRegion("Radio Browser · Switzerland", 11032L, 97, 1, "cb0047dcd97daae1885119325b75260bb0fc0420c32bc2b685c654e63d50305c"),
        new CatalogRegion("Radio Browser · Greece", 11129L, 92, 1, "113651a6f4fb7fe4882848536a57439fa3fbaf1678dae23ff89a05f0271216ec"),
        new CatalogRegion("Radio Browser · Türkiye", 11221L, 94, 1, "3033bbd1704b4ebaaf5ebd31300bfc267930a30da4fbbd8efba934da76e747ab"),
        new CatalogRegion("Radio Browser · The United Kingdom Of Great Britain And Northern Ireland", 11315L, 142, 1, "ffa4ac3f1d3bfc260cd5c271a8e065e4f36c61391cde1749ab555fe8954c32fc"),
        new CatalogRegion("Radio Browser · Ethiopia", 11457L, 94, 1, "685f90194192d4c5a0bb6b1da1520f6cc17736f0c489a1e3fa13a64423cd8459"),
        new CatalogRegion("Radio Browser · Myanmar", 11551L, 93, 1, "b3821e7c182268cfd5fcf27868b7d91227b31f4efb5178468c90db9a52fa1c7b"),
        new CatalogRegion("Radio Browser · The Dominican Republic", 11644L, 108, 1, "54c1a91977cd5c3cb95434cb65376cdd22cfbb5b603c1ca1b6acd141f7ba20e3"),
        new CatalogRegion("Radio Browser · Honduras", 11752L, 94, 1, "76b631e4d9eae387bb7d24cbd6201ac688d6d88567f291790bf50013d710db3a"),
        new CatalogRegion("Radio Browser · The United Arab Emirates", 11846L, 110, 1, "d16c7311ced0cfba7e058de945395a29397dee1c919218482d5a5b0424ed849c"),
        new CatalogRegion("Radio Browser · China", 11956L, 91, 1, "02c93db62098ef69c1dc6abd558b9d5da4b3c12a82c6a7ba5350d6d0ebcd6e54"),
        new CatalogRegion("Radio Browser · Japan", 12047L, 91, 1, "7efab17312a6fa5277241c3a86930336b59ed39387eb29ef593127a936dc8747"),
        new CatalogRegion("Radio Browser · Austria", 12138L, 93, 1, "bcd0ee9dfa3b1bfce1c365582cfdf7f7eca3686135f76ce8fe9d3bc8a0a9d574"),
        new CatalogRegion("Radio Browser · Portugal", 12231L, 94, 1, "7d2ea1c9738976b4866c1a1b6a01a0280c53c37ae29940efa8546cf91d66946a"),
        new CatalogRegion("Radio Browser · Islamic Republic Of Iran", 12325L, 110, 1, "244cb4f4704d98b07e08060ad5aff4a31bc88e1887562932b4ee9aa1da6ea446"),
        new CatalogRegion("Radio Browser · Belgium", 12435L, 93, 1, "f271a6f02c365699febd0020f182a6a7665e1b24fe1ee2f6b290190d9d4fbc71"),
        new CatalogRegion("Radio Browser · Belarus", 12528L, 93, 1, "ce128a968769fa80eb93a1d55a757df79410a4b164a00961eddc3ec8ed8badcd"),
        new CatalogRegion("Radio Browser · Egypt", 12621L, 91, 1, "d407a6b29e6053b5708747b408438a9e6fef4b80c24fdb332d6222cf04e56cf6"),
        new CatalogRegion("Radio Browser · Lebanon", 12712L, 93, 1, "3569bf6ae2845943fc6a339ead3b13c3f1a22b45cf1b46da68221bf3b9389b96"),
        new CatalogRegion("Radio Browser · Spain", 12805L, 91, 1, "eeaad17004102cde115ddff119e291ff1db6d627fa7472518d9fc998347fc08d"),
        new CatalogRegion("Radio Browser · Saudi Arabia", 12896L, 98, 1, "198b1fe96d90fc57a8704781d2c87d46e9778014cfcb4aa9d2df59782181d0ad"),
        new CatalogRegion("Radio Browser · Lithuania", 12994L, 95, 1, "a61c48ec906d006d164628134352b6195a857bbdaa2ce65e6ba219c0c39cfebc"),
        new CatalogRegion("Radio Browser · Israel", 13089L, 92, 1, "89b3efd7f3086d07187c4c2d21ab94e356b9de7cd2eed9fc9c73117657b2919c"),
        new CatalogRegion("Radio Browser · 地区未知", 13181L, 98, 1, "61e8f53c4e358c6d17549e72930babae82edf282e563b436dfb35288e316b4bd"),
        new CatalogRegion("Radio Browser · Yemen", 13279L, 91, 1, "655c20bdd4b8480641f34ffd68e7bf5dfd3c244db0725e1ef01afbe1c4c3be85"),
        new CatalogRegion("Radio Browser · Algeria", 13370L, 93, 1, "3630ee7abb225e2ff68ac7f8d67acf668560fc30782c66c408208e2d88213af1"),
        new CatalogRegion("Radio Browser · Syrian Arab Republic", 13463L, 106, 1, "c99c866d6f6a74c4cfaa03a7d0c8bccb928cf4efaf7ce7fc4befeec81b5528ad"),
        new CatalogRegion("Radio Browser · Croatia", 13569L, 93, 1, "f96d9300ed6dbde5d8840a0d4422526c6a6c5f108b771077c606e8c985e203a2"),
        new CatalogRegion("Radio Browser · Tunisia", 13662L, 93, 1, "f53e99bffc9fd822e0df345a642eeadcbcd811b18bf0290b455c56464aec06a9"),
        new CatalogRegion("Radio Browser · Kazakhstan", 13755L, 96, 1, "79d2e0ee64cf9c7410bbb16baf826cd13d5a0fb5dce44c9f4adcae67fb4d7072"),
        new CatalogRegion("Radio Browser · The Republic Of Korea", 13851L, 107, 1, "c7108e587052a6ec30d76627709ff4d8008ecdf3c3d17b81df443bc1c194921b"),
        new CatalogRegion("Radio Browser · Ireland", 13958L, 93, 1, "21b59d582cf6da9968c4a816c914c875b677f1fc08f3cd24a8ec337d2776905b"),
        new CatalogRegion("Radio Browser · Serbia", 14051L, 92, 1, "ceb6a83e787102fdad81084a00229768374923a753776c68f2ce70e9390d5063"),
        new CatalogRegion("Radio Browser · Bulgaria", 14143L, 94, 1, "0b4015f8e6770e854bd2cf4cf907ad126c4c33d88a1a867feebe7793511d2213"),
        new CatalogRegion("Radio Browser · Republic Of North Macedonia", 14237L, 113, 1, "0c6f3a0cbd72658c3bfe04aaa5de90310d87af26c2cbec60b12c9acb8d02be87"),
        new CatalogRegion("Radio Browser · South Africa", 14350L, 98, 1, "2f7c23bfdf30ec3ea5e57fb2719c3e0f28e85330689497ce63671e17fdc64cae"),
        new CatalogRegion("Radio Browser · Ghana", 14448L, 91, 1, "a3251990d115568b9ca563be2bf5079871c5277b19c9fb4ad9e800144509ebf0"),
        new CatalogRegion("Radio Browser · Norway", 14539L, 92, 1, "cda17916bcb82fda744232cb570d1291d795c5b9071262c6f3755f93b648d29d"),
        new CatalogRegion("Radio Browser · Ukraine", 14631L, 93, 1, "8b31c78e3c44694ed3f16686a0695104be58ebc515e8cf648962cf86d6d68c4b"),
        new CatalogRegion("Radio Browser · New Zealand", 14724L, 97, 1, "2371d627e81b127be7c37a9a51674c60030a58c59cdc6e07d20ac00e5603dee8"),
        new CatalogRegion("Radio Browser · El Salvador", 14821L, 97, 1, "287e2987ce98a4fee182efd576aeb9f4e91fff421f9cc2f8f0387df9f72a69f6"),
        new CatalogRegion("Radio Browser · Denmark", 14918L, 93, 1, "d54c2603493e34add88019b85d51c16d0711bc167122d0c49d5ffa59f0da411e"),
        new CatalogRegion("Radio Browser · Thailand", 15011L, 94, 1, "e7eb828291ae608e61cb81b6409c2b4aac620b38a0911513044814d51d55bb75"),
        new CatalogRegion("Radio Browser · Macao", 15105L, 91, 1, "50f77ad1a89b76521595fd51ebcbe7b42e54428e0158998bc244888e3f505217"),
        new CatalogRegion("Radio Browser · Uganda", 15196L, 92, 1, "b005c95fde5fa5ae4b43f4f8a1fd0227b7c927a8aa65e47681be88208fd085bd"),
        new CatalogRegion("Radio Browser · Pakistan", 15288L, 95, 1, "d2d14b2047e27988f7626629d66d3ca12b9f0cb5d8818b72e944eb7b2d5816d3"),
        new CatalogRegion("Radio Browser · Trinidad And Tobago", 15383L, 106, 1, "4ac3affcba8e6dec7f70db22bd9b8910040d51d916531cc29b8310283292c01a"),
        new CatalogRegion("Radio Browser · Uruguay", 15489L, 94, 1, "97c33514990cc45b17404af3b0ad61611abfc313da3700dbda43f7820d7d8805"),
        new CatalogRegion("Radio Browser · Guyana", 15583L, 93, 1, "a534fd0df1378aab74cb29a32082099e8a3256523c1a5910878cd134ef90e7d2"),
        new CatalogRegion("Radio Browser · Reunion", 15676L, 94, 1, "30f179ca87b238dde2b3e644283a312e3b43f3b05136dd8d1a3f3fad3856d9f8"),
        new CatalogRegion("Radio Browser · Costa Rica", 15770L, 97, 1, "08ab2dc5cadc096166b77b56ad78fa1fb8ec24a68aa7d12df8197b9ff57ddb9f"),
        new CatalogRegion("Radio Browser · Hungary", 15867L, 94, 1, "006f4af9d5f5f5724da887a2d926e1a53894903e492df1068db189eb52cdbaae"),
        new CatalogRegion("Radio Browser · Puerto Rico", 15961L, 98, 1, "035dfb4978077c13e38611862af69981482da449d05dc91aabcdce8919b82910"),
        new CatalogRegion("Radio Browser · Guam", 16059L, 91, 1, "07adbbbdabea9934962bbad689ca92fa0fa89d1266093e53e17fedcf41dff3e6"),
        new CatalogRegion("Radio Browser · Sweden", 16150L, 93, 1, "c50fc5baf71c351bbea1e044c8c6b92bb12303536ab8a1783b5d2c1ebdff42fa"),
        new CatalogRegion("Radio Browser · US Virgin Islands", 16243L, 104, 1, "65384f806bc0ef770edf0531619db66eb9b024ae833065ee4f123ebdc4bf4351"),
        new CatalogRegion("Radio Browser · Romania", 16347L, 94, 1, "c784613a13e0500ec8d3b930b090ab0862af5931c94de8f801c59ed86423cdf1"),
        new CatalogRegion("Radio Browser · Taiwan, Republic Of China", 16441L, 112, 1, "f04c94da7e470e90c592e9bfa77b2251154c6433f72e08ad61f1350ca16395ec"),
        new CatalogRegion("Radio Browser · Nigeria", 16553L, 94, 1, "5278d5ed7546b1642884a867e719c359c5b44080aaa9df5d2037759a8e6d09aa"),
        new CatalogRegion("Radio Browser · Saint Kitts And Nevis", 16647L, 108, 1, "29ca3213336c1c7f2e053c2c6cc8b459beca9d2932e2f175330231ab5872d260"),
        new CatalogRegion("Radio Browser · Nepal", 16755L, 92, 1, "727202ade8229f2495f4c52d2d4f3990201e75143cef4f964b19ecef8bfea760"),
        new CatalogRegion("Radio Browser · India", 16847L, 92, 1, "88e6302728a12a959565fddf35445a86ba1ddf73d3bbe389a53aab7cf6c4336d"),
        new CatalogRegion("Radio Browser · Isle Of Man", 16939L, 98, 1, "4da8b10b57782ff494f8ecd2e7a5f3cab46812f6407b0284d2981ec84d7b4469"),
        new CatalogRegion("Radio Browser · Iceland", 17037L, 94, 1, "7e2ed2950c6a51ea7e7e516aa02e1d0632af801e27601d0d02f832924aea0559"),
        new CatalogRegion("Radio Browser · Jamaica", 17131L, 94, 1, "682d5e166d44ac4fd03ed49a5a329f05dac0798b9066f57e7bac4e7e137e33e7"),
        new CatalogRegion("Radio Browser · Singapore", 17225L, 96, 1, "d72c6d303e54e91244c373ba9a0ba9f64eb0292336ca5a870374c27c8e23f735"),
        new CatalogRegion("Radio Browser · Malta", 17321L, 92, 1, "b20bfcd068220dfa152ab33da9212ea2f4e2f42ae0adb7e970f0446e3a05a016"),
        new CatalogRegion("Radio Browser · Oman", 17413L, 91, 1, "53afc75b79e9e94774bb6bfb14e82ee54da7ec6c8365c2d5017227b6df9c5e5e"),
        new CatalogRegion("Radio Browser · Rwanda", 17504L, 93, 1, "75dd8e909c7556cf0d98dd1c08f28c74f60276c5fedd2b2db5533b19e402c103"),
        new CatalogRegion("Radio Browser · Kosovo", 17597L, 93, 1, "0bbd17b534e31ac180f190ab70408ef833b6870aa6df77eb65eec37c8a50b8d3"),
        new CatalogRegion("Radio Browser · The United States Minor Outlying Islands", 17690L, 127, 1, "e8c196427109f292011bd0025ff4b06e75fa4170a01a47b95c92c2bc2ff4512b"),
        new CatalogRegion("Radio Browser · Paraguay", 17817L, 95, 1, "4dc875d95ed7447ec16142c51933173121a82e71523addb3e06b8066851cea4a"),
        new CatalogRegion("Radio Browser · Guatemala", 17912L, 96, 1, "d148cbe71a3f8b589713a70338baefe390cfa05e2efea988018e1d0812d884c6"),
        new CatalogRegion("Radio Browser · South Sudan", 18008L, 98, 1, "0873e0b0a1b20f2b83d9ab77586381df6fcc375c97e19039b26789b5eeb37d7c"),
        new CatalogRegion("Radio Browser · Cuba", 18106L, 91, 1, "0153d833989b8f6a4dd491f00199495201f87a0a613a0c0db521a731916b0365"),
        new CatalogRegion("Radio Browser · The Bahamas", 18197L, 98, 1, "20becb50903836c83c77ba86ce79fb20307923d486ad7629d68b754eb5ff0aba"),
        new CatalogRegion("Radio Browser · Barbados", 18295L, 95, 1, "0184492319de8db4aee4d85a17e060378f12af0536786b3d08e15ea4d87bb00d"),
        new CatalogRegion("Radio Browser · Kenya", 18390L, 92, 1, "71b8abfae55e3d8f154942ddcaeb074934176c724bf94e7f01afcdaaea4efa40"),
        new CatalogRegion("Radio Browser · Malaysia", 18482L, 95, 1, "cc800ecb87a1f975f19bb4d388c8921c8266f6c9333184b43c76af0c6a5721f2"),
        new CatalogRegion("Radio Browser · Vietnam", 18577L, 94, 1, "c200cd2981abdcca8a850722c727e8f5477988e835fe1990c708b2e3a9ae07cb"),
        new CatalogRegion("Radio Browser · Bolivarian Republic Of Venezuela", 18671L, 119, 1, "574b7f2c8adb970070b41d30e2c757289755f1108e90b748b6639ea55b69ca6e"),
        new CatalogRegion("Radio Browser · Uzbekistan", 18790L, 97, 1, "8a713bcb83602bbc9ca812c0fe092fb9846a5a302e6970d641d1018823a0ef80"),
        new CatalogRegion("Radio Browser · Bangladesh", 18887L, 97, 1, "a83c0b8bbaf87c180bf1458ebec0575a2a8d27df333fb581f6bf79d53f84192a"),
        new CatalogRegion("Radio Browser · Luxembourg", 18984L, 97, 1, "0d9c447820f7e80962a464b1813fe1e085e5bbdcaaefb41c01177d1ae58a2c62"),
        new CatalogRegion("Radio Browser · Ecuador", 19081L, 94, 1, "ce90ced8c08e71bd10faddc0b18d73d49044038b6439c301c9f92fd3bad4bfd1"),
        new CatalogRegion("Radio Browser · Czechia", 19175L, 94, 1, "5b002e533e4c8ec0adaf708272b28bed0d43bc9fe06bc4432bc22bb3dc7ec097"),
        new CatalogRegion("Radio Browser · Morocco", 19269L, 94, 1, "2fbe29a9e3c218460d2da1f9ede0cadf82e883c2e973bf99e1a514773d6cdc92"),
        new CatalogRegion("Radio Browser · Cyprus", 19363L, 93, 1, "4ae4b49369a910b24bff37ef461ea6061046118e15159ed90062b2ea892c302e"),
        new CatalogRegion("Radio Browser · Senegal", 19456L, 94, 1, "1fc6192acd45f0b219f0a983fe7141afac7de47b8488546641cbd022e1eb9b92"),
        new CatalogRegion("Radio Browser · Bahrain", 19550L, 94, 1, "cad27194351246a79ea5a1ca755d97aa3e4ab6d14db870bb9bffbcb5e8f11981"),
        new CatalogRegion("Radio Browser · Coted Ivoire", 19644L, 99, 1, "4b49ca008a6a0c03cb28009887fa54c0ecad06be3091ba001f1d523679be63b2"),
        new CatalogRegion("Radio Browser · Namibia", 19743L, 94, 1, "b9d3d5f528bb5127c0b034e7b4a48f25c13b02f07dfb44d7cc2f31233f1e467a"),
        new CatalogRegion("Radio Browser · Angola", 19837L, 93, 1, "48a7863894c5e3e685a72d610d2e393570e86d010f4bdeca0cabf47e6abbff1a"),
        new CatalogRegion("Radio Browser · Estonia", 19930L, 94, 1, "af2350fa69684f2c17adbd76601e88925340d4cfcb9d050dfafe9c56b4526fb3"),
        new CatalogRegion("Radio Browser · Jordan", 20024L, 93, 1, "d2267f2e42613258fd2ff6a3a70e685a9d1f410f868943ef251184f77ab3d49f"),
        new CatalogRegion("Radio Browser · Hong Kong", 20117L, 96, 1, "5deef682d46d9069552926263deb42bdb84deb8213ba9a55e78a16ec7eba6855"),
        new CatalogRegion("Radio Browser · State Of Palestine", 20213L, 105, 1, "370b689289989e2cb346e2fd092d75120eee0413c6798b5fd9790f4d4e226908"),
        new CatalogRegion("Radio Browser · Qatar", 20318L, 92, 1, "197d85d97d233c22debbc1f8d0be3d776e9f335eb68c267a879657f483a55b9b"),
        new CatalogRegion("Radio Browser · Iraq", 20410L, 91, 1, "78878d154fbca42890b012b03329c605cbb3f0a62dc4d6e5426d9bdc5f354c8b"),
        new CatalogRegion("Radio Browser · Panama", 20501L, 93, 1, "7d477953056835effe5a47393fe3d49b004fb0269cdc83aae64bf04365ddc323"),
        new CatalogRegion("Radio Browser · Aland Islands", 20594L, 100, 1, "e40042a0afb767b5d75be4f7ed0e262923b0a16aa9ecdf88dde4f52cf3e45631"),
        new CatalogRegion("Radio Browser · Turkmenistan", 20694L, 99, 1, "e245a671b3cacb009c35b0367b309477b99682dc10a6e466e87a234c5ee6334d"),
        new CatalogRegion("Radio Browser · Albania", 20793L, 94, 1, "0bf825d45e0881473a6cff00f2070a2d83b73f8bc7039621de3d011126b6e594"),
        new CatalogRegion("Radio Browser · The Faroe Islands", 20887L, 104, 1, "8ed2c7308078e3ae645a3525e28f51a87ac67a2a60a61cb3cab7218eef732845"),
        new CatalogRegion("Radio Browser · Latvia", 20991L, 93, 1, "c11290b2dc5f8198de475767f033869ab765967c2d2bf6880a3c20918cb2b3a1"),
        new CatalogRegion("Radio Browser · Libya", 21084L, 92, 1, "5af1d746d1c2b13c902ae0100620f9e509ef86d988ddbe82034400d2ca5a0f57"),
        new CatalogRegion("Radio Browser · Bonaire", 21176L, 94, 1, "81b8ba35f587fa9b6ddae392d0ffb9e14a0f36a56f31741789ac7fe099a40fd1"),
        new CatalogRegion("Radio Browser · Gibraltar", 21270L, 96, 1, "b0895a234f67242e239d1a5bf5b7c66ec431271d67a034234bb156723094b48d"),
        new CatalogRegion("Radio Browser · Malawi", 21366L, 93, 1, "c15e81808ec6b99e8376294d7342648fa66d37b428b6c893ebd9ee4b9ab784fb"),
        new CatalogRegion("Radio Browser · Slovenia", 21459L, 95, 1, "b327962b8e86060b243d6ce22f20b55819c0804cb762a9eda02461a5374564f0"),
        new CatalogRegion("Radio Browser · Haiti", 21554L, 92, 1, "869d19d805408803e507adff08ae3e063855fcde6cd187e38aaab143dafa85bd"),
        new CatalogRegion("Radio Browser · Peru", 21646L, 91, 1, "5c92f283e3671e69ee61c33e2715f6175fd1f8d74e776bf94d5114b88d8a87a3"),
        new CatalogRegion("Radio Browser · Bolivia", 21737L, 94, 1, "a65e676653d17d50db9cb3068c840fb01a889501345f302c8b976f8e9d37762a"),
        new CatalogRegion("Radio Browser · Montenegro", 21831L, 97, 1, "b433b1d30b641e7b59068a4a5093b3610b70d88bfa5376d647f4bfe2f1afb3d9"),
        new CatalogRegion("Radio Browser · Tonga", 21928L, 92, 1, "aedd35ee3f811e15dc52fbd217227b1be06f644d14bd625d78561dc27ebac896"),
        new CatalogRegion("Radio Browser · Azerbaijan", 22020L, 97, 1, "8394d0144531cedbf8ddd1c9abd49d4a63925b47adb5679cebdfc1f8f9f6fa50"),
        new CatalogRegion("Radio Browser · Antigua And Barbuda", 22117L, 106, 1, "3896d42899bc9219ba68822b433fee5c389e39adcf550fc093a0a962f386fef3"),
        new CatalogRegion("Radio Browser · Guadeloupe", 22223L, 97, 1, "3dc0f330e3793f47b15db4324767de12aaca31e70b19663d0e5cf55e8120adc0"),
        new CatalogRegion("Radio Browser · The Republic Of Moldova", 22320L, 110, 1, "bfee02d7ac6672facd10dfd293a24c54479d5dff03956752c02917e7269c0caf"),
        new CatalogRegion("Radio Browser · Saint Pierre And Miquelon", 22430L, 112, 1, "b3452d7c2d67e90107c1570be162c6140ffe9801ccce451cb9a7290fd0844f04"),
        new CatalogRegion("Radio Browser · Armenia", 22542L, 94, 1, "64132f5f06b36851eb76f97a6dad8c330c14d5536e82079b2499f9b3a866ec54"),
        new CatalogRegion("Radio Browser · Brunei Darussalam", 22636L, 104, 1, "e92fedde497a5865577a20d2d0fe052b8715d185bd81b3581a83a7cdf944e43c"),
        new CatalogRegion("Radio Browser · Cameroon", 22740L, 95, 1, "85921a7e246ae3b5d3e6b80978dce6cea1e191c49d5ffa227c64d2ef099d9976"),
        new CatalogRegion("Radio Browser · Saint Vincent And The Grenadines", 22835L, 119, 1, "cf94638defb7c7602db32103a0af46cf28da72be0a9a96aacdacb283a78f1407"),
        new CatalogRegion("Radio Browser · Martinique", 22954L, 97, 1, "0b9cf991ab4075e48c2934c9a486c764db1db2e776c70cd60bd58e2a0db55bce"),
        new CatalogRegion("Radio Browser · Sri Lanka", 23051L, 96, 1, "3f6e5ecf6fd8b95a5d9f84ed5a51fff445cf7a29d7ae0b8a7275310482236132"),
        new CatalogRegion("Radio Browser · The Falkland Islands Malvinas", 23147L, 116, 1, "8d5b83a91e152fa8d4c07f085a3e06b83ee0b0ed2f427b8d5676c83173957a3e"),
        new CatalogRegion("Radio Browser · The Cayman Islands", 23263L, 105, 1, "69dd50a1b639a191729fd0897f865cc4a22ac4cb19c8982b31d1660e798cf46b"),
        new CatalogRegion("Radio Browser · Saint Lucia", 23368L, 98, 1, "aeb813fc2194dd8e37ebcd74f44313bf08e710171ec08905013b249568acf102"),
        new CatalogRegion("Radio Browser · British Indian Ocean Territory", 23466L, 117, 1, "72aed94cd2205fdc3bc045caedaade87d7eb286a56eb4504fcd6ebfc60bf5cab"),
        new CatalogRegion("Radio Browser · Grenada", 23583L, 94, 1, "d06962b97b07950734380ba961cb5088eed9730ba26d880921929c95e9dcae1e"),
        new CatalogRegion("Radio Browser · British Virgin Islands", 23677L, 109, 1, "65e1b4ced5dd622a2b56916f311fb496892f3a8462314aa1d90a8929fc06585a"),
        new CatalogRegion("Radio Browser · Vanuatu", 23786L, 94, 1, "ab05febf4fc254fed3be90d03e42b82dc26cf40bcdd021125f2f20b429ab5f86"),
        new CatalogRegion("Radio Browser · Cabo Verde", 23880L, 97, 1, "4e0f8ae653ca2ff93b6d53508e4eb8b2b89541cd23e030c233af9ce3108ad711"),
        new CatalogRegion("Radio Browser · Aruba", 23977L, 92, 1, "70d6c362949edbdd9f01283a7b7e7127b01c3d59651b4d3598c9fedd19d7e19e"),
        new CatalogRegion("Radio Browser · United Republic Of Tanzania", 24069L, 114, 1, "a49a56abdd1d9f7b0566ab09f8ee8f78145f3c960677be84c851609e87897a78"),
        new CatalogRegion("Radio Browser · Zimbabwe", 24183L, 95, 1, "fb30969feb10d4721b427ba9f550daaaaf2d7067eb363ab1138c0735c93a669f"),
        new CatalogRegion("Radio Browser · Nicaragua", 24278L, 96, 1, "286bd6755db52e1f2a96c5ffcf7cd3eb1da2b6a81caf44ed6133ae5908ac6a37"),
        new CatalogRegion("Radio Browser · Jersey", 24374L, 93, 1, "c3c7f9793801284590d028e75e5e824af974c855aae9045d14da1997c1b606d7"),
        new CatalogRegion("Radio Browser · French Guiana", 24467L, 100, 1, "b09e3d6f37a1394b710844f13f7b6e8038a5054a4864867412e71765575f0dd5"),
        new CatalogRegion("Radio Browser · Sierra Leone", 24567L, 99, 1, "387d0d3e3d8fed462cb183818cccddb2aadfe9b0e21f50f8f94dba8e0225ac83"),
        new CatalogRegion("Radio Browser · American Samoa", 24666L, 101, 1, "ee073a3240ea7745618c3e5914ee40307d511b008ae5c059e87b8462300adf3d"),
        new CatalogRegion("Radio Browser · Kyrgyzstan", 24767L, 97, 1, "b816ccf00ff0ec0e21d28f54b9010454bfa0a006d76ec769274afdda76c41a5e"),
        new CatalogRegion("Radio Browser · The Sudan", 24864L, 96, 1, "580be54f05d7fa48883fa75db5955b4804d73c31e2b53270355b257fb16a1329"),
        new CatalogRegion("Radio Browser · Dominica", 24960L, 95, 1, "222124ea615a574bbaec0ea0679b179a6514c77a3d47d2458ccdff908f0a7406"),
        new CatalogRegion("Radio Browser · Greenland", 25055L, 96, 1, "3464f20bb7c228bca406150b1720c00d724bd0c7d4c23d0ce8dd30fb3d24dcc1"),
        new CatalogRegion("Radio Browser · Maldives", 25151L, 95, 1, "70b0abe3bb15e1a97e834f8e295f474c32aca35f178ded54935e3e5b0b6cc36e"),
        new CatalogRegion("Radio Browser · Curacao", 25246L, 94, 1, "27425eae03ef1b194c81c3ae8cda6620ec05d602b26122264d62d7613a2bd901"),
        new CatalogRegion("Radio Browser · Botswana", 25340L, 95, 1, "09f95a4cdc2439cf3c7b0d6fd045bee607627bd8d42780dceb22aeef1093db17"),
        new CatalogRegion("Radio Browser · Gabon", 25435L, 92, 1, "e12fac45e66f87adaaed41ea6f96795edc0a839f95648476b7594bdf9d88e123"),
        new CatalogRegion("Radio Browser · Mongolia", 25527L, 95, 1, "3e2278ff808e68e59944dc9f55f480a0f3064090d497882d7658325bc463ab5e"),
        new CatalogRegion("Radio Browser · Eritrea", 25622L, 94, 1, "e754c97379bd89ab3dc2e35ad133f7753e0222734f550765ab028dd02479a1bb"),
        new CatalogRegion("Radio Browser · Madagascar", 25716L, 97, 1, "7aaa9e52604cf5b8d03a34701826fa6422dd67da6f1a9d5c6603dd41a22ed5a5"),
        new CatalogRegion("Radio Browser · Cambodia", 25813L, 95, 1, "929054c4d7de5a9e0560ec7f586725ef6e245868fd14f3c821cce92c993147a7"),
        new CatalogRegion("Radio Browser · Andorra", 25908L, 94, 1, "de0b69141c2eda44d94da611965354f541a59fce6326267c53987608eb62f316"),
        new CatalogRegion("Radio Browser · Antarctica", 26002L, 97, 1, "7a95dfabd804901cd8c55ea7d00cc67ed63b4b56cdf8b08219643284dd7b2f74"),
        new CatalogRegion("Radio Browser · The Democratic Republic Of The Congo", 26099L, 123, 1, "27b5c0f5ce954e75b57faffeffafc0b3e1017fcfe03d1a0ce1acf4d2bd120715"),
        new CatalogRegion("Radio Browser · Mozambique", 26222L, 97, 1, "38540f5ea2b6bfa01d9f562d528d2539fbf59be38e93fed09573baf8a6ee71a7"),
        new CatalogRegion("Radio Browser · Georgia", 26319L, 94, 1, "09738195cf0cc3efc2c53a57ebf5f95e09716dc12dda80958fdf5751dec6c8d4"),
        new CatalogRegion("Radio Browser · French Polynesia", 26413L, 103, 1, "0c1d067b057ae9f8fef6d4ffad965a6b9f36405166bf124367a9b117f0dd6e7d"),
        new CatalogRegion("Radio Browser · Zambia", 26516L, 93, 1, "e97d89bd78f741d6c1e2e6a8353a96789b8640d5dcef6a420238c12fed5aaa3a"),
        new CatalogRegion("Radio Browser · Belize", 26609L, 93, 1, "f9243ca3008e0af0273a07dc5283d456eb9fa7c31ba7e71cb34750877892eb27"),
        new CatalogRegion("Radio Browser · Somalia", 26702L, 94, 1, "1412904fae78c34850a7ef0ef73e0ecdb44b07b54a0dee49bf3b79c7fbc34724"),
        new CatalogRegion("Radio Browser · Suriname", 26796L, 95, 1, "4c4f277bfd36d5544efae95a25690fbf577d8f3eb046dda200d03b9b906fe17c"),
        new CatalogRegion("Radio Browser · Kuwait", 26891L, 93, 1, "7c6ff8b45f640808b472cc5cc45a173884d9b4d974cfa69ddac4aa0bdb1b3596"),
        new CatalogRegion("Radio Browser · Mali", 26984L, 91, 1, "414481e61a85274cf75d1fefc46dde7a7b291b18caa47d88a29e1f4059e7abdb"),
        new CatalogRegion("Radio Browser · The Democratic Peoples Republic Of Korea", 27075L, 127, 1, "6f1edee7534783261d286af1c714b2277b7a1832f7b2ac622c405c8ef38b031b"),
        new CatalogRegion("Radio Browser · Anguilla", 27202L, 95, 1, "c413c20726d7cf4920585345a437505c3fc1573b7a198f237dac9673322e6b0f"),
        new CatalogRegion("Radio Browser · The Cocos Keeling Islands", 27297L, 112, 1, "695073a7e8fc267d08f6642da1d98722846f707fbdf19b635f9ed6799201e7f9"),
        new CatalogRegion("Radio Browser · The Lao Peoples Democratic Republic", 27409L, 122, 1, "c4eeaea4ab29d97eb67c9c135c834b4b02f2eb076d909e18939cbc21a60bffea"),
        new CatalogRegion("Radio Browser · Togo", 27531L, 91, 1, "28ce99ed6f77d88ad675de559e99e074debf1a7fdc4457d6017af33c44618f4b"),
        new CatalogRegion("Radio Browser · The Central African Republic", 27622L, 115, 1, "2f89440ae5308c26e93c397f88d84e1771687813a667d50401e5b12984e6a290"),
        new CatalogRegion("Radio Browser · Mayotte", 27737L, 94, 1, "5f48192210459d5b84794881c970b6cafcc8f68bd1895b66f3adede53e4bd404"),
        new CatalogRegion("Radio Browser · Mauritius", 27831L, 96, 1, "d8080a1d4e02d421ee0249d0368eabf11fe0e80b2c1fdbfe24ad6bc3f45859b5"),
        new CatalogRegion("Radio Browser · XX", 27927L, 89, 1, "02e998d27af4889bd3eb799dd9eb32f50d898a11542156309c9c365a2dd7419a"),
        new CatalogRegion("Radio Browser · New Caledonia", 28016L, 100, 1, "b225fc785a18d9a42f3a35b5a2116f9cbfdc3774a9104103f37f2abb973df8dd"),
        new CatalogRegion("Radio Browser · The French Southern Territories", 28116L, 118, 1, "e32383a9d19082aaa781b1e0f9971aecd8fdc975d37136d08caf2dbec64152e3"),
        new CatalogRegion("Radio Browser · Seychelles", 28234L, 97, 1, "e12b03d716d063787cb8bebef481b73ba678eb383795d5fc6376c19dca11bd7d"),
        new CatalogRegion("Radio Browser · The Marshall Islands", 28331L, 107, 1, "f8b267dc7b8b653fae9e26800f356b441b0dc930729e2c57aa3f1cb5540fcf0f"),
        new CatalogRegion("Radio Browser · San Marino", 28438L, 97, 1, "3f0492f3097855ac22d960e68e3d8a12c093eb8ec8541badba2fa09baffbd678"),
        new CatalogRegion("Radio Browser · Ascension And Tristan Da Cunha Saint Helena", 28535L, 130, 1, "b3477f12f7cef4c013e78a686ffb0395f0a0fda0b9a704f10dde600239cc3779"),
        new CatalogRegion("Radio Browser · Burundi", 28665L, 94, 1, "62a9c5b2910bf3a94f47ee49cbe52846fd0658c8a57f07b175179b505269fa59"),
        new CatalogRegion("Radio Browser · The Congo", 28759L, 96, 1, "a2a20d60b3880d52bff6ef180975aebbc4dbbe14bdc30ee7da3d356177b6edc6"),
        new CatalogRegion("Radio Browser · Monaco", 28855L, 93, 1, "5cb8876f915220e264fce6aab8bd0736bcabe28da6874e75adb0a6905b10c5c5"),
        new CatalogRegion("Radio Browser · Chad", 28948L, 91, 1, "288601675032f5737973c6feb02900399dbe3b4cc6ec03960fe0f33b63871333"),
        new CatalogRegion("Radio Browser · Guinea Bissau", 29039L, 100, 1, "f53f430553711c421fcc43d6a977258204582413f095632276db95bcf8d6593a"),
        new CatalogRegion("Radio Browser · UN", 29139L, 89, 1, "ef7c7e976335abc78de2a645302a720684cf3db68ad780f256c808a2fc555ae4"),
        new CatalogRegion("Radio Browser · French Part Saint Martin", 29228L, 111, 1, "2b458243c8455cb1ba56fc0a9c93f491c9ca8190dd9a886a27a9b72c84a9fc60"),
        new CatalogRegion("Radio Browser · Palau", 29339L, 92, 1, "23812d9a1e74255fe0a5a919c4a559bfcff17403acf3bffb2408cd55d8b8221e"),
        new CatalogRegion("Radio Browser · Wallis And Futuna", 29431L, 104, 1, "326bf3beed662313f2538e416b0ee50266b9a12a2f1861c0ad0e092be433837a")};

    /**
     * Throws CancellationException when the thread is interrupted or the supplier asks to stop.
     * isInterrupted does not clear the flag, so the interrupt stays visible to the caller.
     */
    public static void checkCancelled(BooleanSupplier cancelled) {
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) throw new CancellationException();
    }

    /**
     * Returns stations whose normalized name contains the normalized keyword, in index order. The
     * first call loads and validates the index. Any load or match failure becomes
     * IllegalStateException, and cancellation propagates as CancellationException.
     */
    public static ArrayList<Station> search(Context context, String keyword, ShouldAbortWait cancelled) {
        String needle = SearchHistorySync.normalize(keyword);
        // A keyword that normalizes to empty returns no results before any cancel check or index
        // load.
        if (needle.isEmpty()) return new ArrayList<Station>();
        checkCancelled(cancelled);
        // Double-checked loading: the outer test skips the lock once the index exists, and the
        // inner test stops a thread that waited on the lock from building it a second time.
        if (index == null) {
            synchronized (lock) {
                if (index == null) {
                    try {
                        VoiceStore store = VoiceStore.getInstance(context);
                        JSONObject value = new JSONObject(
                                new String(store.loadRadioIndex(cancelled), StandardCharsets.UTF_8));
                        // The index must be schema 1 and must carry the same catalog hash the
                        // store reports. Otherwise the station positions it stores cannot be
                        // matched to the catalog.
                        if (value.getInt("schema") != 1
                                || !value.getString("catalogSha256").equals(store.getRadioSha256())) {
                            throw new IOException("广播索引版本无效。");
                        }
                        JSONArray array = value.getJSONArray("entries");
                        ArrayList<IndexEntry> built = new ArrayList<IndexEntry>();
                        // 每个地区的条目必须按序号连续出现
                        int[] nextIndex = new int[regions.length];
                        // Each entry is an array of region position, station index within that
                        // region, and station name.
                        for (int i = 0; i < array.length(); i += 1) {
                            checkCancelled(cancelled);
                            JSONArray entry = array.getJSONArray(i);
                            int region = entry.getInt(0);
                            int stationIndex = entry.getInt(1);
                            String stationName = entry.getString(2);
                            // The range check must stay first: || stops there for a bad region, so
                            // nextIndex is never indexed out of bounds. Each region's entries must
                            // then run 0, 1, 2, … in order, though different regions may
                            // interleave. For a region with count 2, entries 0 then 1 pass, while
                            // a repeated 0, a skipped 1 or an entry 2 is rejected.
                            if (region < 0 || region >= regions.length
                                    || stationIndex != nextIndex[region]++
                                    || stationIndex >= regions[region].count
                                    || stationName.trim().isEmpty()) {
                                throw new IOException("广播索引无效。");
                            }
                            built.add(new IndexEntry(regions[region].name, stationName, stationIndex));
                        }
                        int expected = 0;
                        for (CatalogRegion region : regions) expected += region.count;
                        // Every region is capped at its own count, so the total can reach the
                        // summed counts only when every region is complete. A short region cannot
                        // be made up by extra entries elsewhere, and every station appears exactly
                        // once.
                        if (built.size() != expected) throw new IOException("广播索引不完整。");
                        checkCancelled(cancelled);
                        // The index is published only here, after every check and a last cancel
                        // check. A failure or a cancellation leaves it null, so the next search
                        // tries the load again. Because the field is volatile, threads that read
                        // it outside the lock see the finished list.
                        index = built;
                    } catch (CancellationException e) {
                        // CancellationException is a RuntimeException, so without this clause the
                        // catch below would wrap a cancellation as a load failure.
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException("广播搜索索引读取失败，请重试。", e);
                    }
                }
            }
        }
        ArrayList<IndexEntry> entries = index;
        java.util.ArrayList<Station> result = new java.util.ArrayList<Station>();
        if (!needle.isEmpty()) {
            checkCancelled(cancelled);
            // This branch runs only if index is null again after the load above. It rebuilds the
            // index from every region's catalog while holding lock, so other searches wait until
            // it ends. loadStations takes the stationCache monitor inside lock, and no code here
            // takes lock while holding stationCache.
            if (entries == null) {
                synchronized (lock) {
                    entries = index;
                    if (entries == null) {
                        // 逐个读取地区目录来建立索引
                        entries = new ArrayList<IndexEntry>();
                        String[] regionNames = new String[regions.length];
                        for (int i = 0; i < regionNames.length; i += 1) regionNames[i] = regions[i].name;
                        for (String region : regionNames) {
                            checkCancelled(cancelled);
                            ArrayList<Station> stations = loadStations(context, region, cancelled);
                            for (int i = 0; i < stations.size(); i += 1) {
                                checkCancelled(cancelled);
                                // Position i in the loaded list becomes the stored station index,
                                // which is what the match check below compares against.
                                entries.add(new IndexEntry(region, stations.get(i).name, i));
                            }
                        }
                        checkCancelled(cancelled);
                        index = entries;
                    }
                }
            }
            // No region in the table has this name, so the first match always loads its region.
            String currentRegion = "";
            java.util.ArrayList<Station> currentStations = null;
            // Entries are scanned in index order, so results follow that order and not the order
            // of relevance.
            for (IndexEntry entry : entries) {
                checkCancelled(cancelled);
                // Both the keyword and each stored name go through TextNormalizer.normalize, so
                // this is a substring test on normalized forms.
                if (!entry.normalizedName.contains(needle)) continue;
                // A region's list is loaded only when the region changes, so consecutive matches
                // from one region reuse one list. Interleaved regions cost repeated loads, which
                // the four-region cache softens.
                if (!currentRegion.equals(entry.region)) {
                    currentStations = loadStations(context, entry.region, cancelled);
                    currentRegion = entry.region;
                }
                // Every hit is checked against the catalog: the position must exist and the name
                // must match exactly. Otherwise the index and the catalog disagree, and the search
                // fails instead of returning the wrong station.
                if (entry.index >= currentStations.size()
                        || !currentStations.get(entry.index).name.equals(entry.stationName)) {
                    throw new IllegalStateException("广播搜索与目录版本不符。");
                }
                // Adds the catalog's Station object itself. Copies made by loadStations cover only
                // the list, so the object is shared with stationCache and with other callers.
                result.add(currentStations.get(entry.index));
            }
        }
        return result;
    }

    /**
     * Returns a copy of one region's stations. The slice is read from the blob, checked against
     * its SHA-256, parsed, validated and then cached. Names not in the table yield an empty list.
     */
    public static ArrayList<Station> loadStations(Context context, String requestedRegion,
                                                          BooleanSupplier cancelled) {
        checkCancelled(cancelled);
        app.callbacks.MultiCallback store = new app.callbacks.MultiCallback(context, cancelled,
                19);
        // The alias is resolved before the cache lookup, so "国外" and "国际广播" share one cache entry
        // and one table row.
        String region = "国外".equals(requestedRegion) ? "国际广播" : requestedRegion;
        synchronized (stationCache) {
            ArrayList<Station> cached = stationCache.get(region);
            // Returns a copy so callers can change their list without changing the cache. The
            // Station objects stay shared.
            if (cached != null) return new ArrayList<Station>(cached);
        }
        for (CatalogRegion candidate : regions) {
            if (!candidate.name.equals(region)) continue;
            try {
                // Reads exactly size bytes starting at the region's offset. The arguments go size
                // first, then offset.
                byte[] bytes = store.readRadioBytes(candidate.size, candidate.offset);
                StringBuilder actual = new StringBuilder();
                // Builds lowercase hex with two digits per byte. b & 255 turns the signed byte
                // into 0..255 and %02x keeps the leading zero, so byte 10 gives "0a" and byte -1
                // gives "ff". A 32-byte digest yields 64 characters, the same form as the table's
                // strings.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                    actual.append(String.format(Locale.ROOT, "%02x", b & 255));
                }
                // The hash is checked before parsing, so a damaged or misplaced slice fails here
                // rather than as unexpected JSON.
                if (!actual.toString().equals(candidate.sha256)) {
                    throw new IOException("广播目录校验失败。");
                }
                String content = new String(bytes, StandardCharsets.UTF_8);
                JSONArray array = new JSONArray(content);
                // The count must match exactly, because the search index stores positions that
                // rely on it.
                if (array.length() != candidate.count) {
                    throw new IOException("广播条目信息不完整。");
                }
                // Stations are added in JSON order, so list position i is station index i as
                // stored in the search index.
                ArrayList<Station> result = new ArrayList<Station>();
                for (int i = 0; i < array.length(); i += 1) {
                    JSONObject value = array.getJSONObject(i);
                    JSONArray addresses = value.getJSONArray("urls");
                    ArrayList<String> playable = new ArrayList<String>();
                    for (int j = 0; j < addresses.length(); j += 1) {
                        String url = addresses.getString(j);
                        // new URL throws on a malformed string, and that fails the whole region
                        // instead of skipping the one address.
                        URL parsed = new URL(url);
                        if (("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                                && parsed.getHost() != null && parsed.getUserInfo() == null) {
                            playable.add(url);
                        }
                    }
                    // A station with a blank name, or with none of its addresses kept, fails the
                    // whole region. The name is stored untrimmed.
                    if (value.getString("name").trim().isEmpty() || playable.isEmpty()) {
                        throw new IOException("广播条目信息无效。");
                    }
                    result.add(new Station(region, value.getString("name"),
                            playable.toArray(new String[0])));
                }
                // 最多缓存 4 个地区，超出时移除最早放入的
                synchronized (stationCache) {
                    // The map keeps insertion order and get does not reorder it, so eviction is
                    // first in, first out rather than least recently used. A hit does not protect
                    // a region from being evicted.
                    if (stationCache.size() >= 4) stationCache.remove(stationCache.keySet().iterator().next());
                    stationCache.put(region, result);
                }
                // The cache keeps its own list, and the caller gets a separate copy.
                return new ArrayList<Station>(result);
            } catch (CancellationException e) {
                // Cancellation passes through unwrapped, so callers can tell it apart from a
                // damaged catalog.
                throw e;
            } catch (Exception e) {
                // Hash, read, JSON and validation errors all reach the caller as one unchecked
                // type, with the cause attached.
                throw new IllegalStateException("广播目录读取失败，请重试。", e);
            }
        }
        // An unknown region name returns an empty list and is not cached.
        return new ArrayList<Station>();
    }
}
