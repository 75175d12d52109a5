/*
 * Stand-in for the scanning engine's com.brarilia.mavapi.MavapiCallbackData (the native engine
 * can't be had): the result of scanning one path.
 */
package com.brarilia.mavapi;

import java.util.ArrayList;

public class MavapiCallbackData {

    private final String mFilePath;
    private final ArrayList<MavapiMalwareInfo> mMalwareInfos;

    MavapiCallbackData(String filePath, ArrayList<MavapiMalwareInfo> malwareInfos) {
        mFilePath = filePath;
        mMalwareInfos = malwareInfos;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Null for a clean file.
     */
    public ArrayList<MavapiMalwareInfo> getMalwareInfos() {
        return mMalwareInfos;
    }
}
