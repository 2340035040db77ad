package com.mitemex.android.bibleis.event;

// Event for logging in from the download agreement
public class DownloadAgreementLoginEvent {

}
