package com.zennenia.tc.Integration.Vipaks;

/**
 * Callback of an asynchronous request to a Domination server: exactly one of the two methods is
 * called, onOk with the value asked for (e.g. the camera's RTSP URL), onFail on any error.
 */
public interface DominationRequestListener {

    /**
     * dataOfInterest is the requested value itself, passed as a string.
     */
    void onOk(String dataOfInterest);

    /**
     * Carries no cause, so callers cannot tell one failure from another.
     */
    void onFail();
}
