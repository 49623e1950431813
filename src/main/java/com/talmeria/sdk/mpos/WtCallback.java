/*
 * Gathers the result enums and listener interfaces that the SDK's asynchronous device operations
 * use to report back to the caller. It holds no state or logic of its own. WtResult is the shared
 * success or failure flag for PIN, MAC and key-loading results. The other enums name specific
 * failure causes and are usually delivered together with a raw int error code. The lone semicolons
 * after several enums are empty declarations and have no effect.
 */
package com.talmeria.sdk.mpos;

import android.graphics.Bitmap;

public class WtCallback {
    public static enum WtResult {
        WT_SUCC, WT_FAIL
    }

    ;

    public static enum WtWorkKeyType {
        TYPE_PIN_KEY, TYPE_TRACK_KEY, TYPE_MAC_KEY
    }

    ;

    public static enum WtKeyType {
        TYPE_MAIN_KEY, TYPE_WORK_KEY
    }

    ;

    public static enum EmvInitState {
        EMVINIT_SUCC,
        EMVINIT_IO_ERR,
        EMVLIB_LOAD_ERR,
        EMVFILE_LOAD_ERR,
        EMVINIT_OTHER_ERR

    }

    ;

    public static enum WtEmvParamUpdateErrResult {
        EMV_LIB_LOAD_FAIL, //EMV库加载失败
        EMV_FILE_OPER_FAIL, //EMV库文件操作失败
        EMV_PARAM_PARSE_FAIL, //参数解析失败
        EMV_MUST_ELEM_MISS //开发者必需的参数缺失
    }

    public static enum WtEmvExecErrResult {
        ERR_GET_DATA_FAIL, //获取数据失败
        ERR_TRACK_DATA_ENCRYPT_ERR, //磁道数据加密失败
        ERR_EXEC_FAIL//执行EMV流程失败
    }

    ;

    public static enum WtCardCheckErrResult {
        ERR_TIME_OUT,
        ERR_GET_MAG_DATA_FAIL,
        ERR_MAG_DATA_ENCRYPT_FAIL,
        ERR_IO,
        ERR_ESC
    }

    ;

    /**
     * Reports progress, completion or an error for a long-running update.
     */
    public interface WtUpdateCallback {
        void onErr(int err);

        void onFinish();


        void onProgressBar(double progressPer);

    }

    public interface WtFactoryInit {

        void onErr(int err);

        void onSucc();
    }

    public interface WtEmvParamUpdate {

        void onErr(WtEmvParamUpdateErrResult result, int err);

        void onSucc();

    }

    public interface WtLoadKeyCallback {
        /**
         * Reports both key-type enums together with the outcome, so a single listener can tell
         * which load has finished.
         */
        void onGetLoadKeyState(WtKeyType keyType, WtWorkKeyType workKeyType, WtResult wtResult, int err);
    }

    public interface WtGetDevInfoCallback {
        void onGetDevInfo(String model, String serial, String boardVer);

        void onGetDevInfoErr();
    }

    public interface WtGetVkLayoutCallback {
        void onGetBitMap(Bitmap[] models);

        void onErr();
    }

    public interface WtCardCheckCallback {
        void onCardCheckErr(WtCardCheckErrResult wtCardErrResult, int err);

        void onIccExistence();

        void onRfExistence();

        /**
         * The track strings arrive in the order track2, track3, track1, so implementers must match
         * this positional order rather than the numbering.
         */
        void onTrackExistence(String track2, String track3, String track1, String[] pan_ksn, boolean pinPad);
    }

    public interface WtEmvInitCallback {
        void onGetEmvInitState(EmvInitState wtResult);

    }

    public interface WtEmvExecCallback {
        void onError(WtEmvExecErrResult wtResult, int err);

        void onEmvGetPan(String pan);

        /**
         * Delivers the card data needed to go online as raw byte arrays, next to the PAN and
         * expiry strings.
         */
        void onEmvRequestOnline(String pan, String appExpireDate, String cardSn, byte[] pin, byte[] track2, byte[] iccData);

        /**
         * Declared inside the interface, so it is implicitly public and static and is referred to
         * as WtEmvExecCallback.TRANS_RESULT.
         */
        public static enum TRANS_RESULT {
            EMV_TRANS_ACCEPT,
            EMV_TRANS_DENIAL,
            EMV_TRANS_TERMINATE,
            EMV_TRANS_QPBOC_ACCEPT,
            EMV_TRANS_QPBOC_DENIAL,
            EMV_TRANS_QPBOC_ONLINE,
            EMV_TRANS_FALLBACK
        }

        /**
         * Carries the final outcome together with the ICC data, script result, signature flag and
         * a raw return code.
         */
        void onComplete(TRANS_RESULT result, byte[] iccData, byte[] scriptResult, boolean signatureReq, int transRet);

    }

    public interface WtPinCallback {
        /**
         * VkPinTask passes its output buffer on failure as well, so implementers should check
         * wtResult before they use pinBlock.
         */
        void onGetPinResult(WtResult wtResult, int err, byte[] pinBlock);
    }

    public interface WtMacCallback {
        /**
         * Has the same shape as the PIN result, with the computed MAC in place of the PIN block.
         */
        void onGetMacResult(WtResult wtResult, int err, byte[] mac);
    }

    public interface WtInjectPublicKey {
        void onSucc(String pubKey);

        void onErr(int err);
    }

    public interface WtGotoCmdModeCallback {
        void onExit();

    }


}
