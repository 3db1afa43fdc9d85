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
     * previous size. For example, 0 + 57869 = 57869 and 57869 + 2824 = 60693, and the last slice
     * ends at 8686432 + 270 = 8686702. Changing one size means shifting every later offset. The
     * index refers to a region by its position in this array, count must equal the length of that
     * slice's JSON array, and the sum of all counts is the exact number of index entries.
     */
    public static final CatalogRegion[] regions = {
        new CatalogRegion("广播合集线路", 0L, 57869, 369, "232a8dde7b65202a57fee7e0ae9cd38b748805456c8e4d3d8c5392827e80f954"),
        new CatalogRegion("央广国广", 57869L, 2824, 23, "59fc5b554b03ffc9ab69781a8a2f1d44c55258bb8b7d3d4ce0f3855fbd490300"),
        new CatalogRegion("北京", 60693L, 1733, 15, "1a17fb3d44a1e840c4f180c86f3d68288e7c700d8af56bba06f6dcf7b69a37b9"),
        new CatalogRegion("天津", 62426L, 222, 2, "86db937f6c5c8b332db47bc151d2396335dc4f54ccef86341741374612dfdb1d"),
        new CatalogRegion("河北", 62648L, 3878, 33, "3d5871756e0303d968afb0d1cbd93f2d68821bd81ec216afa671a9cc9006e327"),
        new CatalogRegion("山西", 66526L, 2474, 22, "61a68889734fa760e35635e6a03587c94718731fcf204426b47f15d9bb85f04a"),
        new CatalogRegion("内蒙古", 69000L, 1870, 14, "cdb0939745a6924540ff9d516f66417327659795a82ec8e9834ec2777a3db3c2"),
        new CatalogRegion("辽宁", 70870L, 3232, 28, "d86ab1c2f8dd57ff682aff8f5e977187cfc959f1328e8c57d8c1dace8743967e"),
        new CatalogRegion("吉林", 74102L, 647, 6, "5a8f8f2a2207067132f817810b269d94fb088ee57743430f221ae006fe96ad70"),
        new CatalogRegion("黑龙江", 74749L, 1862, 14, "0c5f4d2590018a515b3feb62460dd770c93011ab19cb13486468e9168fc76c42"),
        new CatalogRegion("上海", 76611L, 1794, 14, "61166d2f228034cc2b962ad5a4954f23e4fcd82718eb89f019682ef40eaa6555"),
        new CatalogRegion("江苏", 78405L, 7859, 65, "842d42c014c83749441ec37a6572a80a02ecc27d4ba4768b5a2a410f6bbc5ac5"),
        new CatalogRegion("浙江", 86264L, 7391, 59, "0de12782f2aab65077e75c2a87e25ac636ef0e4799170fb47e127fcad661095f"),
        new CatalogRegion("安徽", 93655L, 2608, 21, "b6b95128d91e8733ba1b2a80fce3b71000d149433f7ecf90daeb126862aaf50d"),
        new CatalogRegion("福建", 96263L, 1547, 13, "20de62f59b85a8a6f169c728ac410304e7ef6e24b2c0e1f5e593bde95b9175f9"),
        new CatalogRegion("江西", 97810L, 359, 3, "4946f9fbe9398455e1a69d3a98df99fc91d7cc7959af2baec73c9152efa8024a"),
        new CatalogRegion("山东", 98169L, 6120, 53, "f2b38b7a24212eb1098864b74969d33cb3488a2a5aa4906dcb21e2b37fd55249"),
        new CatalogRegion("河南", 104289L, 3592, 32, "d2d99caf5b84a9f7df1bbdc2697f6f661d59c6ee0607dc8275441467de44b292"),
        new CatalogRegion("湖北", 107881L, 2317, 20, "1072301b2a3c04f2357d3f13b49509e8638c1e2a5688fd081b7fc70d8308c62e"),
        new CatalogRegion("湖南", 110198L, 2419, 21, "d17c2764dc5d71bbdf4753410dd7a05bce11e8b86e08b43e8d76e9b59a075829"),
        new CatalogRegion("广东", 112617L, 5579, 46, "6c14b0a468705e87dc18b781d222b057eccc93497b9466949f3a9b5a0d43292c"),
        new CatalogRegion("广西", 118196L, 2686, 21, "17199e70b8cc1eb33c682893aa05b285d86586305d763f969b8632f32b04dc20"),
        new CatalogRegion("海南", 120882L, 1335, 12, "973c0b169c349c7167b9883cf83371861d895f0244390f52566c65edd9a74700"),
        new CatalogRegion("重庆", 122217L, 1929, 16, "1122701d948b66d4481c763437759a102d2286e6492b8a26933a209a2f853e4c"),
        new CatalogRegion("四川", 124146L, 3443, 30, "9929debdc8eed36daffa5b2d5e6e1de7f113f58eb5bc80302db04f2833a47aec"),
        new CatalogRegion("贵州", 127589L, 2250, 18, "27b3bc2cc3f56b3bd052ad252954d46454f101b70abf9937659ea2dfc620c91d"),
        new CatalogRegion("云南", 129839L, 2585, 22, "7ed0b318c3fa3e4ce4ab0a6ca40492827645f7447b9bf87fca7a8d297d195717"),
        new CatalogRegion("西藏", 132424L, 749, 6, "fbc425e47e3ee4202b60a3fe512da9df210bb4756be6c26ed6175e790ae5f385"),
        new CatalogRegion("陕西", 133173L, 3603, 29, "7b789a743be684b26aac9e2000d9a50450757daac2fad433807bfbb05ed4428d"),
        new CatalogRegion("甘肃", 136776L, 577, 5, "13c1cf31d19e5d5fa8be2af93a5e192fef875beea08385200c3331147e410d44"),
        new CatalogRegion("青海", 137353L, 1043, 9, "e472ec0924b017a4351bb412e17ad2c854e7ad5a22c1602a39086aaff9444b5d"),
        new CatalogRegion("宁夏", 138396L, 620, 5, "74e6656528c873bdb096de9b39027a56a3348812bff8e823b72fd7dbc46cf047"),
        new CatalogRegion("新疆", 139016L, 3183, 27, "7ff71515620df2c92107bedd6c6ff7337e7935cb3fbf0be7d8c02e35534825b8"),
        new CatalogRegion("音乐电台", 142199L, 4037, 34, "cf4291f8f117fd0d053fd91d208d0154cd4d09cb86fe05414732427d33d9571a"),
        new CatalogRegion("港澳台及境外", 146236L, 1792, 15, "1466a5954be9e3772ac6dac5049c450eca5980e8078e1649f4faed26f7a53bab"),
        new CatalogRegion("国际广播", 148028L, 360, 3, "b70206e5a734b0ecefa5ec1e6dcdf9603b1040c4fd40e57962a4e481e2596380"),
        new CatalogRegion("Radio Browser · The United States Of America", 148388L, 1242198, 4581, "d58a26dea01c3f28687e42a4f904f64d05bc01e8917419a1b2cc6269b8c38bc2"),
        new CatalogRegion("Radio Browser · The Netherlands", 1390586L, 183384, 723, "56a472b6f8191b016af5e1323ecc73d9363efb3a61473b9582fd8bb1302a864e"),
        new CatalogRegion("Radio Browser · Germany", 1573970L, 1307299, 4688, "8d59b44f4a70be250b8859da172a7133864da17215b1c81addec735c8a4adba6"),
        new CatalogRegion("Radio Browser · Argentina", 2881269L, 149805, 588, "1bc38ff66dfcb506a6f25f0f56ef8b0dcc2f5b850a257a242cb25b5c3b63aa61"),
        new CatalogRegion("Radio Browser · Slovakia", 3031074L, 12034, 50, "a34be50a42bc75d69803060ec29e78541006f7f0e682358e1ad13a4d469b8bdf"),
        new CatalogRegion("Radio Browser · Poland", 3043108L, 127291, 543, "d033265ee1e8c941299aaf30341fb3a064a2a65c514cf0b886464b2e316ca6f9"),
        new CatalogRegion("Radio Browser · France", 3170399L, 451137, 1790, "83fd7ed7d261ea728bf43caed7568f371064b0d992ec63740c213bfc8ee31d58"),
        new CatalogRegion("Radio Browser · Italy", 3621536L, 292882, 1212, "4c42ab8d3ab24df73e132f16ad70e85fd003e440c1d31d4a6b27b418bb3903ae"),
        new CatalogRegion("Radio Browser · The Russian Federation", 3914418L, 462112, 1588, "b560d6c7f62f093149970afde8d610c136a8f75820612be569548674cf697e6e"),
        new CatalogRegion("Radio Browser · Indonesia", 4376530L, 65745, 270, "93c28144cc18e3d05e1a802c1805d3e7ed8170b0e76acb3d4938841eaeba025c"),
        new CatalogRegion("Radio Browser · Bosnia And Herzegovina", 4442275L, 20018, 80, "5696deb7da95e5f71394972fa2bd25e6a0e44adb3d2cf57cdf84c0f847efd6ac"),
        new CatalogRegion("Radio Browser · Finland", 4462293L, 15729, 62, "3696c86ab695fbc6d0c449e69803b260d40df7ae8c1693c85c8b955212cb3e6d"),
        new CatalogRegion("Radio Browser · Afghanistan", 4478022L, 14533, 57, "aeee6387b2f06814a9bb3952c2d34a348933d5f48432936db2d729c4bdea3d71"),
        new CatalogRegion("Radio Browser · Chile", 4492555L, 69992, 281, "fa2e7e84b698de8f7340b3e03e9c7627128a0d1f4fdeb3b36ad61f43bbed49a4"),
        new CatalogRegion("Radio Browser · Colombia", 4562547L, 107272, 381, "82bcba272769ba47a1a9e4a43d51b8db4a76b3bc0a542e939582fdbb62ab0c0f"),
        new CatalogRegion("Radio Browser · Canada", 4669819L, 241131, 934, "0d3e2fcd0614ec580ab7d7f23a2ad635ccf5fa51ce16986a92ef1249c20eff62"),
        new CatalogRegion("Radio Browser · Mexico", 4910950L, 285458, 895, "95d61eb0d05412acf274461c11a9effcc747561ed8ef8aa7f1445c864cf72784"),
        new CatalogRegion("Radio Browser · The Philippines", 5196408L, 94507, 380, "619761a3ce06e92cb91c01ca260c66ab10c94907bdbb5e0c4e084bb1e0d143cb"),
        new CatalogRegion("Radio Browser · Australia", 5290915L, 233609, 846, "52aa009b997a60d81b19a247c44b63fe1ffb15185dcf6551b29b1ef175f9c1c6"),
        new CatalogRegion("Radio Browser · Brazil", 5524524L, 237967, 941, "3f680a5556cd50bd7000d9c72519c8c39e89804280e4801052850d714a7d9ef3"),
        new CatalogRegion("Radio Browser · Switzerland", 5762491L, 108682, 434, "5870a164cea4afa9e01be6bc4ebe4bc732b132c2127aa7ff9d1df62c2298badd"),
        new CatalogRegion("Radio Browser · Greece", 5871173L, 264836, 1103, "7495bc8ce68746edcd55923c4bf761951dd8ec0182c0443bc2f12c311c09d4d7"),
        new CatalogRegion("Radio Browser · Türkiye", 6136009L, 116983, 477, "4ff0585308a9c9de0584844f66ee4fdbc1853ad3bbddf4ec0cb59566e8718c31"),
        new CatalogRegion("Radio Browser · The United Kingdom Of Great Britain And Northern Ireland", 6252992L, 381091, 1265, "8f22470dbd5a202b66e9afc8444f3071c86c0312b9403ce67afa532e730f7d60"),
        new CatalogRegion("Radio Browser · Ethiopia", 6634083L, 982, 4, "7eee9704d3d0e07eef1fc5ba93445596d52c89d72ae310ec5be0e99fd754f4ba"),
        new CatalogRegion("Radio Browser · Myanmar", 6635065L, 492, 2, "1517786451db449eda9ffcfac1a32f09bd666fc6766b8c7618017217e3e04c28"),
        new CatalogRegion("Radio Browser · The Dominican Republic", 6635557L, 11737, 44, "88dcc5eb72b08fe45657c7d7996edcfd6b262016e3f5f52abd3fc9e7632d5b80"),
        new CatalogRegion("Radio Browser · Honduras", 6647294L, 4987, 20, "d996bff8493bc389da57b6ea88af87c98fb444c8fbabd04d96e2051bee3dc76b"),
        new CatalogRegion("Radio Browser · The United Arab Emirates", 6652281L, 39299, 143, "2f03675ba8849ec017d1e68e886afc243d858bb98fad6e33c4c86b32748bc809"),
        new CatalogRegion("Radio Browser · China", 6691580L, 170867, 664, "996b9c6691debbf70375dee4d2bbc31ef017357d5ac23d0cd2c97f670fd8953d"),
        new CatalogRegion("Radio Browser · Japan", 6862447L, 14631, 60, "39234555e782cd04cd491751a1be4bf351e704771cd82e87fe17dfa88c49595a"),
        new CatalogRegion("Radio Browser · Austria", 6877078L, 58958, 237, "7d9ad2964528fda8c9933c2a7ad36484191dcd5150074718718d48fe41ca4b8e"),
        new CatalogRegion("Radio Browser · Portugal", 6936036L, 48743, 201, "6753d47ab9fc73687a265dd31d957b9973e3b5642288db8a01ccfad5305c6eb6"),
        new CatalogRegion("Radio Browser · Islamic Republic Of Iran", 6984779L, 1216, 5, "cf1502707e06a3e8ee60a9be47601ed656d041a0c26f28e9d274f864ce7954de"),
        new CatalogRegion("Radio Browser · Belgium", 6985995L, 67894, 277, "13edf5a8245a5121ef96dfe7e63b739ae8dccaf3d1eb2c57cd184e3753356d96"),
        new CatalogRegion("Radio Browser · Belarus", 7053889L, 5890, 23, "4628224cd782d73ce2f48c871fea3ea60e0fa9df873095052a48763391e613d9"),
        new CatalogRegion("Radio Browser · Egypt", 7059779L, 4334, 17, "1f50da91b9beb1ab9d30c543a62b6767dc30b79cfc36830082150012f004fd4a"),
        new CatalogRegion("Radio Browser · Lebanon", 7064113L, 8713, 37, "fbe0cae3d9e87e3df79994e1b9e82a5343499b5c1ce52aa24ef06ef565bd0975"),
        new CatalogRegion("Radio Browser · Spain", 7072826L, 195711, 750, "ced72c12116b9771c3ebf5fec35f3b3593bb4231e978ba6f31d57524c3f2baeb"),
        new CatalogRegion("Radio Browser · Saudi Arabia", 7268537L, 5971, 22, "902966b49d31975286a742e751f55e427976411bab732e20b5bf2929627d7e5c"),
        new CatalogRegion("Radio Browser · Lithuania", 7274508L, 7040, 29, "98663d2063b00247dfb8a91fbe56f672e2526ebd22d404021883288cce8a5562"),
        new CatalogRegion("Radio Browser · Israel", 7281548L, 26876, 104, "b59f40c404567663c182b7e56ac66ea6f7a114865b2a2c3477fc9a8997ef5d44"),
        new CatalogRegion("Radio Browser · 地区未知", 7308424L, 216596, 851, "7555dad03082bbb4f61e4b50b5f0b36bd739813a02c6c4415c948c15b14beb36"),
        new CatalogRegion("Radio Browser · Yemen", 7525020L, 1792, 7, "099684a89362e929597d2eadc0afb23b52b8abbd1efeab8f1215e75932b1862a"),
        new CatalogRegion("Radio Browser · Algeria", 7526812L, 14567, 63, "3d962719175f6535062f7f1f7b910f7a435f8f154e2dd673c2abd05e848c50f9"),
        new CatalogRegion("Radio Browser · Syrian Arab Republic", 7541379L, 3292, 13, "59c0572a66cdf12f9c791f197345a2fefa84c6ce9e41064896368523f4cfd861"),
        new CatalogRegion("Radio Browser · Croatia", 7544671L, 41235, 171, "ace5fdd8dcf0e407242b371abd4f250569307a0ce3042acf51eb0c99452b84d9"),
        new CatalogRegion("Radio Browser · Tunisia", 7585906L, 4405, 18, "6c27836cdc9ac90c491793d143d46d3737917b8fa5d94ac419024274c878dcbf"),
        new CatalogRegion("Radio Browser · Kazakhstan", 7590311L, 3940, 16, "76d2f5f29a48f51235c7fcfd775c05ada096f1911077906a532636286698c912"),
        new CatalogRegion("Radio Browser · The Republic Of Korea", 7594251L, 14345, 54, "9cf74852ba3356edd3b4481bdcf9de943fba04f9d8fba535c3b41b26a749abc5"),
        new CatalogRegion("Radio Browser · Ireland", 7608596L, 33859, 136, "f3b14501f742070ff63de63b13cad656995533052091fca01f8bd1b2648e5b46"),
        new CatalogRegion("Radio Browser · Serbia", 7642455L, 43763, 184, "4c7de231ccc02961712c8a5258f8d088c1590eeb1f087089e13f08c6aae7dd54"),
        new CatalogRegion("Radio Browser · Bulgaria", 7686218L, 29857, 122, "ff451f3bfcdc67771bb5350da24e687cf1447703dff7e796a6da8ceb7482da37"),
        new CatalogRegion("Radio Browser · Republic Of North Macedonia", 7716075L, 7717, 29, "860362d5b606032d8dcd89c14e1aaf23c37ef7bcda69649ea46a48749ee4d164"),
        new CatalogRegion("Radio Browser · South Africa", 7723792L, 34227, 134, "93790a054d841b5612e2f90d355d63ef12fc3da5d246063aeaba5ac6317f648c"),
        new CatalogRegion("Radio Browser · Ghana", 7758019L, 8670, 31, "c2d265f8677c9719c709fb5a107120a7778dce5bec5c6b6638264858a77ce036"),
        new CatalogRegion("Radio Browser · Norway", 7766689L, 15617, 66, "6a92c44a2b7066e6468620c8d9f19b6f02da21004f02ed8414d70bc43fd3538e"),
        new CatalogRegion("Radio Browser · Ukraine", 7782306L, 24391, 100, "c92820f0067b6fa9495582155dba6700ed878e52ff10c927bc7638d9499642c9"),
        new CatalogRegion("Radio Browser · New Zealand", 7806697L, 33936, 128, "77ecf94a4a3fa461f103fba781acd5ff0bae64d5e775c7be8969850513601b29"),
        new CatalogRegion("Radio Browser · El Salvador", 7840633L, 8307, 34, "ee3d07eef7a6b439f06e7a1a6412b1dc51860a2c6dc85bcc540f134c9cd551db"),
        new CatalogRegion("Radio Browser · Denmark", 7848940L, 32007, 138, "9ae1c39b28963b3f6ff88a8197500cd4118a30c07559a98a865686089ebb8361"),
        new CatalogRegion("Radio Browser · Thailand", 7880947L, 16413, 64, "63e43c0dff0eb4ea10208825c7a99cb1874834f121ca664032b64f36aca4c1e2"),
        new CatalogRegion("Radio Browser · Macao", 7897360L, 1530, 6, "d07d06124867a9d83421b39a833704182a26f579b9eef383a716b903b0d387d0"),
        new CatalogRegion("Radio Browser · Uganda", 7898890L, 18346, 73, "035cfc8eaa51e5a3d3879e50264958ada2266b11c59a0ee53ff0b0cd5f48a211"),
        new CatalogRegion("Radio Browser · Pakistan", 7917236L, 8833, 36, "abb6177cc8300d440eb55f37f1472c1875df1ad65e235b17b33c6514ec2569a5"),
        new CatalogRegion("Radio Browser · Trinidad And Tobago", 7926069L, 4458, 17, "546bae7a3af4efe2bb292d25c5f672aa45ab6111d54177d12232587f16ca68a8"),
        new CatalogRegion("Radio Browser · Uruguay", 7930527L, 16904, 71, "bd242976131851da1ea41ffa789b79de927a9391940904e679b24efc71d09c2f"),
        new CatalogRegion("Radio Browser · Guyana", 7947431L, 1431, 6, "81d9693a91e0dae83c7cf7a4f45003271c9d2c735c046fb684071db9e65439dc"),
        new CatalogRegion("Radio Browser · Reunion", 7948862L, 5584, 23, "bc6b0f66f0aa3ad8585c6d102c960712e2fd948da387dc018b05bf2d485fbdd5"),
        new CatalogRegion("Radio Browser · Costa Rica", 7954446L, 8348, 32, "0812a54d5d0da222a7ee5d3a37e5965ae9b5344d185733c1e03217d91e175cdf"),
        new CatalogRegion("Radio Browser · Hungary", 7962794L, 39194, 165, "20b34d5c3e75b2ae7da023357555847eeeb114e1850b85ef330ab2a38bf2e0d0"),
        new CatalogRegion("Radio Browser · Puerto Rico", 8001988L, 8662, 32, "89818c49c5e9df82775ff7aa42966332b175e120906876c72d4f09c60178e8d6"),
        new CatalogRegion("Radio Browser · Guam", 8010650L, 685, 3, "fd9c5100835acfe3fb21fde191fe99482c342023f55b0874c2dfe07ef43fbfe7"),
        new CatalogRegion("Radio Browser · Sweden", 8011335L, 35129, 147, "f1ec706997aa7a58584fcc47b994ab3d14ce9941a64497eb0c2339295b7feacc"),
        new CatalogRegion("Radio Browser · US Virgin Islands", 8046464L, 1259, 5, "701f5cb6755196274ad721e465775e5ebded4320bd90ac277524fab8d06a7e46"),
        new CatalogRegion("Radio Browser · Romania", 8047723L, 112403, 456, "9f42395edf41c29826ab3c374044ebcd6daec1c5ec1db3571f63bc87052aab71"),
        new CatalogRegion("Radio Browser · Taiwan, Republic Of China", 8160126L, 20810, 79, "ae548122c866470b091798c4ca23b21df7cc718245ea269a64f6543a8c3fe87b"),
        new CatalogRegion("Radio Browser · Nigeria", 8180936L, 7084, 28, "c596890c587e58a18ce056ddb144c8302ce458c48a5424b163deaaa3ae8d157c"),
        new CatalogRegion("Radio Browser · Saint Kitts And Nevis", 8188020L, 1001, 4, "fda6170a5a3f106d80e522dfc68a6323e72a0b50986d782d5997ad1c15613638"),
        new CatalogRegion("Radio Browser · Nepal", 8189021L, 30807, 125, "95f75648a6f2b7fed5deac53ecf393ac6bcfcf88a5ccef5709338528b7a80091"),
        new CatalogRegion("Radio Browser · India", 8219828L, 80784, 323, "6d78cfae844c7cef751037dec29516f2cccc28bd57ae82ad30b1b46e75efcf3f"),
        new CatalogRegion("Radio Browser · Isle Of Man", 8300612L, 1517, 6, "98b8004e03147aace9336cec1421a91713ad1da6d2906302644295c9de1cc79c"),
        new CatalogRegion("Radio Browser · Iceland", 8302129L, 2912, 12, "8e47c74dccbfa6fe41098da782fdf75fb2079c2dd56bff67c8e2bbbf453abcfb"),
        new CatalogRegion("Radio Browser · Jamaica", 8305041L, 3049, 13, "9efc3e7a4d3f841db16e08ab39122e4d5cd67baa42af363918cdb26ad2042c8a"),
        new CatalogRegion("Radio Browser · Singapore", 8308090L, 12810, 48, "f4f8ef461dcbcd53519f37359654832637eb588271f7a0a6f2a2fda70dd9878f"),
        new CatalogRegion("Radio Browser · Malta", 8320900L, 1424, 6, "17da6a2a19884f6cd6787a1f2cfd5dce6b0ab27585ba2f19605bc4fac4af0bfe"),
        new CatalogRegion("Radio Browser · Oman", 8322324L, 692, 3, "d43a9b1468208fc7024892573da2a2408af033e0d8b889d5555ac2a852a49865"),
        new CatalogRegion("Radio Browser · Rwanda", 8323016L, 1137, 5, "cbddd5445841b322d441dd8902a9584fbdc7308af22b63e5cdac4f5961b6c23e"),
        new CatalogRegion("Radio Browser · Kosovo", 8324153L, 1157, 5, "98c176275d3a37773b1fff16fb5304269d6d25cabe37d5ca2783abf55da67b34"),
        new CatalogRegion("Radio Browser · The United States Minor Outlying Islands", 8325310L, 4913, 16, "df502d00e7310420de52633d77c7bbfad96a02edf0960bc5e78338e8e2349e75"),
        new CatalogRegion("Radio Browser · Paraguay", 8330223L, 7443, 28, "213308d61531c45183a88c0536faa1fec92d65399439cdbd9f5a4d19d2651825"),
        new CatalogRegion("Radio Browser · Guatemala", 8337666L, 9446, 38, "fb037f37f1b0fdbc6979193bebb04a90b729422c779837c903a42513c836262b"),
        new CatalogRegion("Radio Browser · South Sudan", 8347112L, 244, 1, "5592e1afd3caf77970356a1776477dea78c3375d6310b3faafdb7636f69af54b"),
        new CatalogRegion("Radio Browser · Cuba", 8347356L, 1470, 6, "dc2e661741f50a18fda45876490360fe178fbabadf333de7eb3dafb66e4dbe54"),
        new CatalogRegion("Radio Browser · The Bahamas", 8348826L, 717, 3, "1aed0319306528038a22bea707e9a96d2d67a7f890c1cca32683ffbefe8793ca"),
        new CatalogRegion("Radio Browser · Barbados", 8349543L, 2105, 9, "0e8a4e3ab48a61c20fa13b35b7a6fac8c5152374a900ab48699adcf4294eb4dd"),
        new CatalogRegion("Radio Browser · Kenya", 8351648L, 4485, 19, "236ff0e97be7b746e90d7c5c933152f06399d49fd69a713468479de339f57f80"),
        new CatalogRegion("Radio Browser · Malaysia", 8356133L, 14177, 57, "0e089c025ea086d63b34738592a93636d1d867682b7c05e40ef72b7bc92a4b4d"),
        new CatalogRegion("Radio Browser · Vietnam", 8370310L, 4097, 16, "afe20b18b3615c751868800fe53a6e2fc58724a1c7c80511375110a85473889d"),
        new CatalogRegion("Radio Browser · Bolivarian Republic Of Venezuela", 8374407L, 15925, 54, "72ea9eee6f42f8a504a2ff716ac0cf601aecaa365e130a8180feb37886c8ef0e"),
        new CatalogRegion("Radio Browser · Uzbekistan", 8390332L, 463, 2, "7a99e51f7626ecb9fccf2c5923ca23d2c00fd8d835488bf11e07afa7dea473cf"),
        new CatalogRegion("Radio Browser · Bangladesh", 8390795L, 1664, 7, "54b25856959da3eaaa28fe72d17e60e5af793f1ab2bbbf91eefab0b102d6fd6d"),
        new CatalogRegion("Radio Browser · Luxembourg", 8392459L, 5671, 23, "548883ebac0684a30c21c7ae7fbf5eae161629f18279771aa0bf1dd21b928e9b"),
        new CatalogRegion("Radio Browser · Ecuador", 8398130L, 16860, 66, "8f5265ef71b36e7fdcb8c244a601f238d519cb4bfb9d831e88f9864f01bd56bc"),
        new CatalogRegion("Radio Browser · Czechia", 8414990L, 21417, 87, "a5396b652acd337c57ac07ba40a2e67ed00dbea8421bb1e40d5f980a34b642e4"),
        new CatalogRegion("Radio Browser · Morocco", 8436407L, 6151, 25, "79455c359614675df2287471eac73613094997a579513f2950a39c339d0ba18a"),
        new CatalogRegion("Radio Browser · Cyprus", 8442558L, 7924, 33, "a07d3f001df245f65bcca14ce6c6d6333ec7b0b8eac2c08a14a6dee83dd55a26"),
        new CatalogRegion("Radio Browser · Senegal", 8450482L, 2610, 11, "763b059cbf477b713d459f5e0db59b16cdeea47e8354966e554828198177a977"),
        new CatalogRegion("Radio Browser · Bahrain", 8453092L, 1069, 4, "7871600e499fb4ce2a6ddffddafc5a9121674b18f40ebcfdb47fbd53715f8751"),
        new CatalogRegion("Radio Browser · Coted Ivoire", 8454161L, 1525, 6, "b726900f4bb4502cdddcc69689922ce3d797e46d0faf089dfd1b0f6b3b3845dd"),
        new CatalogRegion("Radio Browser · Namibia", 8455686L, 2096, 9, "29ccf55ff89e9fb73a79ce2989c3bcb643a472083b7b9cc3248d6b26d819bef0"),
        new CatalogRegion("Radio Browser · Angola", 8457782L, 2238, 6, "27015964d8ac1caf95b4c12b5b7bd7e2af853be729f1eae96fe626bdfac78dbf"),
        new CatalogRegion("Radio Browser · Estonia", 8460020L, 21086, 69, "e413653dc239048539ce3a069c08ccb716da1b39034d4ec160426421454fb70f"),
        new CatalogRegion("Radio Browser · Jordan", 8481106L, 2367, 10, "e960c173c98a792eb26cbabd8dedfc2b14d5bc72f1333cbff6b45b45fc80d7b2"),
        new CatalogRegion("Radio Browser · Hong Kong", 8483473L, 11680, 44, "6bf42ed9c59df81cb4ee9375537d884fd2ccbaa25d853ba2407bf9e602ac3baf"),
        new CatalogRegion("Radio Browser · State Of Palestine", 8495153L, 718, 3, "7f4d877926ec391d344f0c40ecc39ef3b7097e781efdd58f6811b309d47f962f"),
        new CatalogRegion("Radio Browser · Qatar", 8495871L, 3295, 13, "5575a7fd461ff8b03bc66c96d20c8b86dc109ba0c77db90d2ba9398813d77d03"),
        new CatalogRegion("Radio Browser · Iraq", 8499166L, 2675, 11, "ceb8c7f3cc6b0043f0d9acf0242e8508362e6891fc9f0ab0859123877a2a433d"),
        new CatalogRegion("Radio Browser · Panama", 8501841L, 5049, 21, "a2e6d908e42d44bcb88c7ffaed330fd9db7fc453f749207bbd18caae13b49ecc"),
        new CatalogRegion("Radio Browser · Aland Islands", 8506890L, 239, 1, "419ee96632f23a52ad6e34912117ca6bbfaad16e738145cb323cbc3e10bd241c"),
        new CatalogRegion("Radio Browser · Turkmenistan", 8507129L, 693, 3, "c0e7147ee77e712ebe612d2d54ffb9aa7961ffdfd0d364289df5617283ce3633"),
        new CatalogRegion("Radio Browser · Albania", 8507822L, 4127, 17, "901d45e6399dc65e81e67b603d53d58e46a632c89637da5c4dc3692469c99f08"),
        new CatalogRegion("Radio Browser · The Faroe Islands", 8511949L, 482, 2, "d6d8e84c80b6243175a7fa81e9ff2ae20cb919ac73e83eee06a16aff226db586"),
        new CatalogRegion("Radio Browser · Latvia", 8512431L, 7972, 34, "cfabe2fa77e63c830553f6a0fb0ff130270c88d93e45a08690a6b9fc7eb5fdda"),
        new CatalogRegion("Radio Browser · Libya", 8520403L, 722, 3, "930390a922af8658e6537eb8a4d404e770ed42706a0c0ee6719f205dd38d9d60"),
        new CatalogRegion("Radio Browser · Bonaire", 8521125L, 1443, 6, "1cb206283800b5f88000f362ca02b3b38a0404c8d71e56952674665c43864111"),
        new CatalogRegion("Radio Browser · Gibraltar", 8522568L, 1466, 6, "4ae397963509ca76193ebd9562e9b29c04988b7a86fa61ee9867be0ee3c268dc"),
        new CatalogRegion("Radio Browser · Malawi", 8524034L, 1180, 5, "61143e2dd024c361e1704ebe4d719fff14e044bda5d3c74aa2ba629891242c5b"),
        new CatalogRegion("Radio Browser · Slovenia", 8525214L, 9879, 41, "6e4d1cf91891a84017158a62aeb859361515993290113d74e1eca02d00d5410e"),
        new CatalogRegion("Radio Browser · Haiti", 8535093L, 3197, 11, "dd713fa689055ecc2be98f4ed27ceee8b70f83457cecd3f8694b7249a2364d7c"),
        new CatalogRegion("Radio Browser · Peru", 8538290L, 36562, 127, "cb5f12db5e1ae2e890e587de753d1800acaace442e86a3c35803d950c1efc28d"),
        new CatalogRegion("Radio Browser · Bolivia", 8574852L, 8737, 36, "af4940115ca098bc8691611b4a59650a55eb7c63d6e34a770bb51c92300dbc5a"),
        new CatalogRegion("Radio Browser · Montenegro", 8583589L, 3576, 15, "3360e676320766533f8e9f18a331a6f817d2afa35a992f9e2f165b049f14f483"),
        new CatalogRegion("Radio Browser · Tonga", 8587165L, 249, 1, "edb27fab292951e0214a1372cfb9f28927472c0baeb84b6cce333524d4f55004"),
        new CatalogRegion("Radio Browser · Azerbaijan", 8587414L, 4436, 18, "b3ca878e15e3f06fed2a11af2a04d30d4878efb1403302fcbda6cd9090510356"),
        new CatalogRegion("Radio Browser · Antigua And Barbuda", 8591850L, 1011, 4, "d49a8ecae6461996615729992b457b363accc8ef4ad469c83c862c0f58f6b37d"),
        new CatalogRegion("Radio Browser · Guadeloupe", 8592861L, 2479, 10, "e3bf8949fadae59133a41f96107602916e8b9ee2bb7b10a02ccb0d6f2f4f46cd"),
        new CatalogRegion("Radio Browser · The Republic Of Moldova", 8595340L, 15248, 57, "eefce6b2cf0c24830ebb54f6f0bbacae6acc67c9c43d2ccfb81e2d759b579c1e"),
        new CatalogRegion("Radio Browser · Saint Pierre And Miquelon", 8610588L, 660, 2, "19fba2fc118b28fb49a1fb92f2b98072a11c9db71fefe3396222d8784a122c1f"),
        new CatalogRegion("Radio Browser · Armenia", 8611248L, 2124, 9, "f6dcda653dd7a8639c0485c800c3827cb6d8c54a71aeab13cc0ef928f31b28c3"),
        new CatalogRegion("Radio Browser · Brunei Darussalam", 8613372L, 517, 2, "e2fb42e064825650c781fc098990592d835e5364755f350b37eaa0895cc1cc01"),
        new CatalogRegion("Radio Browser · Cameroon", 8613889L, 497, 2, "6bfa865fef8b6a64d5553f9263aac3baae83b7bdded3449e56284ae04c2e0445"),
        new CatalogRegion("Radio Browser · Saint Vincent And The Grenadines", 8614386L, 2370, 9, "e25d0b0ceffeaa241363c439152847df080da3df95a245022369f677c6ea2a26"),
        new CatalogRegion("Radio Browser · Martinique", 8616756L, 2434, 10, "45d7d5604f591926ccfb0e2425cf4e8818b87f48af51364f17d196045aa4ea4c"),
        new CatalogRegion("Radio Browser · Sri Lanka", 8619190L, 9231, 38, "c65a7351a7e6afb2e965072a54a5c8f281c0d1c33522b47f8e829e8550d7ee81"),
        new CatalogRegion("Radio Browser · The Falkland Islands Malvinas", 8628421L, 1088, 4, "dc4f79ed4c43fec3b39d2638dbadf0cc9f5e6b40d0166175eedea363ad2a3336"),
        new CatalogRegion("Radio Browser · The Cayman Islands", 8629509L, 1536, 6, "1a140dad4eace86b2660a13c0b875006fd7ebfdca14203c9aaf5b7748f13cf9d"),
        new CatalogRegion("Radio Browser · Saint Lucia", 8631045L, 1475, 6, "dea7822c7b514e8c43fbb6db69a85dcac4e88682112628340c181c3de9528b1a"),
        new CatalogRegion("Radio Browser · British Indian Ocean Territory", 8632520L, 273, 1, "8e66becf734c721ce333bc9665cb02a72e7b3286a7493fe4981da0fbc7eee84a"),
        new CatalogRegion("Radio Browser · Grenada", 8632793L, 737, 3, "9e6135bddb8608c651dc5444b95d603caa6cd8ca16f5e3cc5356405fbf794d1d"),
        new CatalogRegion("Radio Browser · British Virgin Islands", 8633530L, 499, 2, "17fcc45b707ba2c83585a24d1cabcdbc291ee19c5cf44dbe48987cece2c47cd4"),
        new CatalogRegion("Radio Browser · Vanuatu", 8634029L, 226, 1, "5479ac3784860031ad786a4f6927c89a3191f1e9013b5c7c2f35cb8420389ec5"),
        new CatalogRegion("Radio Browser · Cabo Verde", 8634255L, 4053, 14, "1d149e25ce51cbc300fddaad6cb5b4cd85f9eef7aa1e86eab5125a684f4f84e8"),
        new CatalogRegion("Radio Browser · Aruba", 8638308L, 1121, 5, "3a2cd7e8cde83fff6fe74cfecd51cda0a36d67f61964a5524a3913293a763923"),
        new CatalogRegion("Radio Browser · United Republic Of Tanzania", 8639429L, 2774, 11, "88c6238b5e9b17388f50ccb066f25b17f6b22747b20a0ddca8b5e11693b9a504"),
        new CatalogRegion("Radio Browser · Zimbabwe", 8642203L, 720, 3, "b9fd1fe7c9d879bf1eb9857464f6acc5ffca31a4be2bad6ad1f617f5a352c648"),
        new CatalogRegion("Radio Browser · Nicaragua", 8642923L, 2224, 8, "e484b6e1e95cc3c980113d5f5828c14ac60fa626699779995d82c7d2ab35cd79"),
        new CatalogRegion("Radio Browser · Jersey", 8645147L, 578, 2, "6b93c8a93ee6e80cd0d2dbe74407d88b6cda43297da887749e591df87c97acae"),
        new CatalogRegion("Radio Browser · French Guiana", 8645725L, 732, 3, "72a6ac192e4368a8469b8f3a2b40f6f69073757d506def732a3785836d6f323f"),
        new CatalogRegion("Radio Browser · Sierra Leone", 8646457L, 232, 1, "d1fea5a265f371f44046e2db01b42678f94a07a00845bfc44dde7d673d4b4f74"),
        new CatalogRegion("Radio Browser · American Samoa", 8646689L, 1330, 5, "47550ff31810076f6e30aebd852200c118b66bf96a6ae3a44b0a2eddb9d7703e"),
        new CatalogRegion("Radio Browser · Kyrgyzstan", 8648019L, 258, 1, "ed6ecdd7c5ad1a91801c5e197bd5c3fb4c65db7c890785fa1ecc70cc43e51df1"),
        new CatalogRegion("Radio Browser · The Sudan", 8648277L, 259, 1, "d0a0f20af09dbefe3f2de30fbec691bf7fc7b2a81dbeca59a54a838849606d27"),
        new CatalogRegion("Radio Browser · Dominica", 8648536L, 729, 3, "2cceddbbc3a3dd6530bcf2ea7e4fcc9f03b0fe51f3be89fcc832348838942a45"),
        new CatalogRegion("Radio Browser · Greenland", 8649265L, 757, 3, "a84c841ca6147d173d268f53519e8ceb00bed12c1539700bc328f49552486a4e"),
        new CatalogRegion("Radio Browser · Maldives", 8650022L, 230, 1, "5f3cd856191e7a671008e415607974b0a0d1e020531d61263b0c123b6cef91b4"),
        new CatalogRegion("Radio Browser · Curacao", 8650252L, 1717, 7, "f05590aff8cd4b2c98c386a47750e8a64ab0c5f4d81dc0994486bd2ca2b537f8"),
        new CatalogRegion("Radio Browser · Botswana", 8651969L, 666, 3, "ffb0d3810fe1d02a543731a730685bec13315dbc7950ea1e3c185831368840cb"),
        new CatalogRegion("Radio Browser · Gabon", 8652635L, 226, 1, "552b72c97d28c068e89495bd4e42d8ed578eb771040435a66e02a2ce6ff9cdc8"),
        new CatalogRegion("Radio Browser · Mongolia", 8652861L, 691, 3, "8afcd372b628007ddf056b48b7318a01d2a2a813749c1097daaca729f8c17727"),
        new CatalogRegion("Radio Browser · Eritrea", 8653552L, 714, 3, "6b4c25958ae766a4a5872267e05aa034cec55c94fe54726d92a1970d5d3e62e1"),
        new CatalogRegion("Radio Browser · Madagascar", 8654266L, 1255, 5, "83a90baac762ee70b1fdecd55a0a4333dcfc90db2be84ef9a6ea4419087eb40d"),
        new CatalogRegion("Radio Browser · Cambodia", 8655521L, 750, 3, "3b81ddbb992626b286877d61c26f56d5d2a05e12d6e82993ce440c3a27c662b1"),
        new CatalogRegion("Radio Browser · Andorra", 8656271L, 717, 3, "c07bbf9dafff7244b6d4da259a1b7936a911bbfdebf0c85a0a52b052d7e779df"),
        new CatalogRegion("Radio Browser · Antarctica", 8656988L, 450, 2, "684acdd6b0e6071a4e0787ea510051840986efb8621689ba063e42ec4068dee4"),
        new CatalogRegion("Radio Browser · The Democratic Republic Of The Congo", 8657438L, 1392, 5, "6470000a10e12fc9d401bde55bec46dd71785e1de352e473968916a77509de6f"),
        new CatalogRegion("Radio Browser · Mozambique", 8658830L, 1557, 4, "1088ce4032c5046400c436d7c2a33c91ff08e0926a789dd3c5a661ad7432b91c"),
        new CatalogRegion("Radio Browser · Georgia", 8660387L, 3307, 12, "851b5b36660f535fbee0223784c0dde5edae3d7f90490f308005f4555a39a8ca"),
        new CatalogRegion("Radio Browser · French Polynesia", 8663694L, 1299, 2, "ab10f98835d40a4a577590319110e83a5ac76bcd0de0e5875b7a8cba8057e597"),
        new CatalogRegion("Radio Browser · Zambia", 8664993L, 1495, 6, "cfe3c12a4cd996e04e703fcc199ac5cc6852b567e00c7fc7af0c4f39ce9a43bd"),
        new CatalogRegion("Radio Browser · Belize", 8666488L, 216, 1, "39cbc1009ce509973e6d20b097a7fadc33cbaf25c254bd1f72f70cd799c415d3"),
        new CatalogRegion("Radio Browser · Somalia", 8666704L, 503, 1, "d8d10ba699922b25679971bd2753ae6668e1419b686f9e84c301ba6cebf5af1e"),
        new CatalogRegion("Radio Browser · Suriname", 8667207L, 1149, 5, "e2ceb6beb3ccfd50dfd99b65f904bb77dba77f23d4eebfdaec491387e6acde64"),
        new CatalogRegion("Radio Browser · Kuwait", 8668356L, 2689, 9, "93a217a5bfad7e68e14f34b29d5ac1d71c0b60a553c01d978be98764d4e6a2cf"),
        new CatalogRegion("Radio Browser · Mali", 8671045L, 538, 1, "f06372d43753996e94fb7bd8158cf09e36e36e3133ae96c5275c882b9203f822"),
        new CatalogRegion("Radio Browser · The Democratic Peoples Republic Of Korea", 8671583L, 1627, 6, "24e681482b40275b05d8e163a1646e706bd22e869bcf7b0cc406d6b720d1b088"),
        new CatalogRegion("Radio Browser · Anguilla", 8673210L, 701, 3, "5efaa10f2c644e61149c6959fa084e38deed1e8c559cfed31e3cc2b480a8e145"),
        new CatalogRegion("Radio Browser · The Cocos Keeling Islands", 8673911L, 250, 1, "dd10cce8308793fe583be41b19ef943ca2a15308483c13e5d449a6fd04786a49"),
        new CatalogRegion("Radio Browser · The Lao Peoples Democratic Republic", 8674161L, 254, 1, "4c17359364efc01cf04a7083501951a3b237e7a118f64fb0069932341fe123a0"),
        new CatalogRegion("Radio Browser · Togo", 8674415L, 1248, 5, "c515a8b40679755dc556f5e12d5f69b93b5067bd6e342b4f1b00a0e7bac32af0"),
        new CatalogRegion("Radio Browser · The Central African Republic", 8675663L, 280, 1, "5c488ada89bd36d835ad658738a471a13a7b3b1af2714d7cece97575066dcfe9"),
        new CatalogRegion("Radio Browser · Mayotte", 8675943L, 488, 2, "59aa51d954c9763ac5be425f9022844a5c4946bde9655945889e1f3fff995157"),
        new CatalogRegion("Radio Browser · Mauritius", 8676431L, 1680, 7, "c417c3c083c300ef2cdd9752810fcb793dff9050728ddd84c19929019e4749ac"),
        new CatalogRegion("Radio Browser · XX", 8678111L, 222, 1, "d06c7219410349c7901c7ef4ae5da5f40b3b06f480def8f474a52b39baa92a61"),
        new CatalogRegion("Radio Browser · New Caledonia", 8678333L, 1315, 5, "a24d4868051d447aa8c9834032b1425d92ed930cf67d9d900b5661e380d9dfbf"),
        new CatalogRegion("Radio Browser · The French Southern Territories", 8679648L, 523, 2, "82f5b3db76dba86f87a2cc773d0d24d7a287212043278abf943ec918eda7bb8b"),
        new CatalogRegion("Radio Browser · Seychelles", 8680171L, 805, 3, "f9b04895443cf62f2de8bd72e3fe78a58a3b409267f27e667ff08c28822cc220"),
        new CatalogRegion("Radio Browser · The Marshall Islands", 8680976L, 249, 1, "43d1730eb2af9327e6a7d1a169f78af5f2e00e91a4a0d9193c74d5ce78108f02"),
        new CatalogRegion("Radio Browser · San Marino", 8681225L, 1362, 5, "057bc9acb7ad8ab18e2eef1bb22c2f467eca365037bf3af63ff0c997056ed385"),
        new CatalogRegion("Radio Browser · Ascension And Tristan Da Cunha Saint Helena", 8682587L, 558, 2, "8362c597657925f4fbe315b075498c0cf6812f3d6c8a9ae6d0adb217a904cdd1"),
        new CatalogRegion("Radio Browser · Burundi", 8683145L, 468, 2, "8aaee99556eec58d42e2b091bce82fa62d6e0fa15ab90a8f12a6058f0775d9af"),
        new CatalogRegion("Radio Browser · The Congo", 8683613L, 275, 1, "30ea66d9b6383fa2c1cc9b10f254b0c0a23e122edda8378b2cea130c7da83e01"),
        new CatalogRegion("Radio Browser · Monaco", 8683888L, 972, 4, "ad549e9871fb3f456d0d92d727cce35f25779eff34045e15ee6978173fb18532"),
        new CatalogRegion("Radio Browser · Chad", 8684860L, 332, 1, "16589dcf837c866b0ebe191d8d268506dbeabab2c60eea2e3a7736d434b84766"),
        new CatalogRegion("Radio Browser · Guinea Bissau", 8685192L, 524, 1, "cb21c5b8c7c4ff4da20f38bc5be9a67bd52495aad16451c1036995f3e1c36499"),
        new CatalogRegion("Radio Browser · UN", 8685716L, 238, 1, "60ebc1ec43fd014e3538515490fd211dcb2845c150c4fd2289171125cb8674a3"),
        new CatalogRegion("Radio Browser · French Part Saint Martin", 8685954L, 265, 1, "29aec03a495c65e93f4565a49954716ec0c11b5e2920cd4768a0500fecb91fe3"),
        new CatalogRegion("Radio Browser · Palau", 8686219L, 213, 1, "94ca2ab52f9fd486823b573f41165ef4edd69cdcdf246e6bfd699ac077c40f00"),
        new CatalogRegion("Radio Browser · Wallis And Futuna", 8686432L, 270, 1, "f73bfae8e1d3229a06862d4c2d898b3a1813b1c6f24f33e69a32e87485a071a1")};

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
