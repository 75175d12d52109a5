/*
 * Turns a scanner's malware list into one InfectionInfo for the scan callbacks.
 */
package com.solmeto.thormobile.domain.antivirus.helper;

import com.brarilia.mavapi.MavapiMalwareInfo;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;
import com.solmeto.thormobile.domain.antivirus.enums.AVFileType;

import java.util.Date;
import java.util.List;

public class AvMappers {

    public static InfectionInfo mapMavapiMalwareInfoToAvInfectionInfo(List<MavapiMalwareInfo> mavapiMalwareInfo,
                                                                      String filePath, String processName, int fileType) {
        // Only the first entry of the list is used. An empty list yields null, and a null list
        // throws NullPointerException, so callers check for null first.
        if (mavapiMalwareInfo.size() > 0) {
            MavapiMalwareInfo mavapiInfo = mavapiMalwareInfo.get(0);

            InfectionInfo info = new InfectionInfo();

            info.filePath = filePath;
            info.info = mavapiInfo.getMessage();
            info.name = mavapiInfo.getName();
            info.type = mavapiInfo.getType();

            // The timestamp records when the mapping ran, not when the scan did.
            info.timestamp = new Date();
            info.fileType = fileType;

            // process name is only kept for installed apps
            if (fileType == AVFileType.AndroidApp)
            {
                info.processName = processName;
            }

            return info;
        }

        return null;
    }
}
