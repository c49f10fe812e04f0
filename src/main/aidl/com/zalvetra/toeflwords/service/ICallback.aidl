package com.zalvetra.toeflwords.service;

// Results that MainService and HttpService report to the screens.
interface ICallback {
    void showResult(in byte[] result);
    void showResultName(String name);
    void showResultDetailed(String detailed);
}
