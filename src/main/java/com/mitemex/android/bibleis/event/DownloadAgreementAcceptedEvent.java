package com.mitemex.android.bibleis.event;

// Event for when the user has accepted the download agreement
public class DownloadAgreementAcceptedEvent {

}
