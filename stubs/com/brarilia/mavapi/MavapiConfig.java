/*
 * Stand-in for the scanning engine's com.brarilia.mavapi.MavapiConfig (the native engine can't be
 * had): which detection categories the stand-in engine reports.
 */
package com.brarilia.mavapi;

import android.content.Context;

public class MavapiConfig {

    private final boolean mDetectAdspy;
    private final boolean mDetectAdware;
    private final boolean mDetectAppl;
    private final boolean mDetectPfs;
    private final boolean mDetectPua;
    private final boolean mDetectSpr;
    private final String mProductCode;

    private MavapiConfig(Builder builder) {
        mDetectAdspy = builder.mDetectAdspy;
        mDetectAdware = builder.mDetectAdware;
        mDetectAppl = builder.mDetectAppl;
        mDetectPfs = builder.mDetectPfs;
        mDetectPua = builder.mDetectPua;
        mDetectSpr = builder.mDetectSpr;
        mProductCode = builder.mProductCode;
    }

    /**
     * A signature of one of the optional categories (adspy, adware, appl, pfs, pua, spr) is
     * reported only when that category is switched on; any other type always is.
     */
    boolean detects(String type) {
        switch (type) {
            case "adspy":
                return mDetectAdspy;
            case "adware":
                return mDetectAdware;
            case "appl":
                return mDetectAppl;
            case "pfs":
                return mDetectPfs;
            case "pua":
                return mDetectPua;
            case "spr":
                return mDetectSpr;
            default:
                return true;
        }
    }

    public static class Builder {
        private final Context mContext;
        private boolean mDetectAdspy;
        private boolean mDetectAdware;
        private boolean mDetectAppl;
        private boolean mDetectPfs;
        private boolean mDetectPua;
        private boolean mDetectSpr;
        private String mProductCode;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setDetectAdspy(boolean detect) {
            mDetectAdspy = detect;
            return this;
        }

        public Builder setDetectAdware(boolean detect) {
            mDetectAdware = detect;
            return this;
        }

        public Builder setDetectAppl(boolean detect) {
            mDetectAppl = detect;
            return this;
        }

        public Builder setDetectPfs(boolean detect) {
            mDetectPfs = detect;
            return this;
        }

        public Builder setDetectPua(boolean detect) {
            mDetectPua = detect;
            return this;
        }

        public Builder setDetectSpr(boolean detect) {
            mDetectSpr = detect;
            return this;
        }

        public Builder setProductCode(String productCode) {
            mProductCode = productCode;
            return this;
        }

        public MavapiConfig build() {
            return new MavapiConfig(this);
        }
    }
}
