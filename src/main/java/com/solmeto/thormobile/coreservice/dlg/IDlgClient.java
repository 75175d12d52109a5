/*
 * Contract for the DarkLayerGuard client. Every method answers through its callback rather than by
 * return value.
 */
package com.solmeto.thormobile.coreservice.dlg;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.domain.dlg.DomainReportInfo;
import com.solmeto.thormobile.domain.dlg.DownloadInfo;
import com.solmeto.thormobile.domain.dlg.ProxyAndTrafficActionInfo;

public interface IDlgClient {
    /**
     * The result is the service's reply text, not decoded.
     */
    void analyzeInfectedDomain(ProxyAndTrafficActionInfo proxyAndTrafficActionInfo, ResultCallbackTyped<String> resultCallbackTyped);
    void getDomainReportInfo(ProxyAndTrafficActionInfo proxyAndTrafficActionInfo, ResultCallbackTyped<DomainReportInfo> resultCallbackTyped);
    void logMaliciousDomain(ProxyAndTrafficActionInfo proxyAndTrafficActionInfo, ResultCallback resultCallback);
    /**
     * filterType is sent as the FilterType query value.
     */
    void getFilterDownloadInfo(int filterType, ResultCallbackTyped<DownloadInfo> resultCallbackTyped);
}
