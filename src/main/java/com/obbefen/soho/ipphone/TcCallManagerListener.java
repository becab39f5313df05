/*
 * Callbacks through which a call manager reports call states, session and trunk data, media
 * addresses and DTMF; InCallScreen implements every method but acts on only some.
 */
package com.obbefen.soho.ipphone;

public interface TcCallManagerListener {
	
	/**
	 * The eleven call-state callbacks share one signature; InCallScreen names the first parameter
	 * call and checks options when a call connects.
	 */
	public void onCallConference(int line, int state, int substate, int options, String Number, String Name);

	public void onCallConnect(int line, int state, int substate, int options, String Number, String Name);

	public void onCallDialing(int line, int state, int substate, int options, String Number, String Name);

	public void onCallIdle(int line, int state, int substate, int options, String Number, String Name);

	public void onCallStateChanged(int line, int state, int substate, int options, String Number, String Name);

	public void onCallIncomingAndRinging(int line, int state, int substate, int options, String Number, String Name);

	public void onCallLocalHold(int line, int state, int substate, int options, String Number, String Name);

	public void onCallLocalRemoteHold(int line, int state, int substate, int options, String Number, String Name);

	public void onCallRemoteHold(int line, int state, int substate, int options, String Number, String Name);

	public void onCallWaitAnswer(int line, int state, int substate, int options, String Number, String Name);

	public void onCallWaitOnHook(int line, int state, int substate, int options, String Number, String Name);
	
	/**
	 * Parameters bind by position, so implementations receive sessionId second and state third
	 * whatever they name them.
	 */
	public void onNewSessionCreated(int line, int sessionId, int state);
	
	public void onReportTrunkInfo(int line, int sessionId, String Tc, String Tgn, String optionsType);

	/**
	 * Address and port of a source of length-prefixed image frames, as InCallScreen reads them.
	 */
	public void onReportJPEGInfo(String remoteaddress, int port);

	public void onPlayTone(int line, int tonetype);

	public void onReportIPCameraInfo(String macAddress, String ip, String port, String Password);
	
	public void onReportBusyCallPartnerInfo(String partner);

	public void onReportInbandDTMFInfo(int dtmfValue);
	
	public void onReportOutbandDTMFInfo(int dtmfValue);
	
	public void onReportVideoStatus(int IsVideoIn);
	
}
