/*
 * Hands out one QuaraTra, QuaraTraFile, QuaraTraShare and QuaraTraPrivateKey instance each. Each
 * is created on first request from the context given here and returned again on later calls.
 */
package com.quaratra.modules.clouds.quaratra;

import android.content.Context;

public class QuaraTraApi {

    private Context context;

    private QuaraTra quaraTra;
    private QuaraTraFile quaraTraFile;
    private QuaraTraShare quaraTraShare;
    private QuaraTraPrivateKey quaraTraPrivateKey;

    public QuaraTraApi(Context context) {
        this.context = context;
    }

    /**
     * The client only receives the callback listener when this context implements
     * IQuaraTraCallbacks.
     */
    public QuaraTra getQuaraTra() {
        if (quaraTra == null) {
            quaraTra = new QuaraTra(context);
        }
        return quaraTra;
    }

    public QuaraTraFile getQuaraTraFile() {
        if (quaraTraFile == null) {
            quaraTraFile = new QuaraTraFile(context);
        }
        return quaraTraFile;
    }

    public QuaraTraPrivateKey getQuaraTraPrivateKey() {
        if (quaraTraPrivateKey == null) {
            quaraTraPrivateKey = new QuaraTraPrivateKey(context);
        }
        return quaraTraPrivateKey;
    }

    public QuaraTraShare getQuaraTraShare() {
        if (quaraTraShare == null) {
            quaraTraShare = new QuaraTraShare(context);
        }
        return quaraTraShare;
    }
}
