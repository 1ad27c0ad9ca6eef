/*
 * Holds one event that SimpleCapi.listen reads from the server. It carries the type code, the
 * caller and called numbers, the job id, the DTMF tone and the hangup reason, and it can print
 * itself as a short log line.
 */
package ixrilia;

public class CapiEvent {

  static final int TIMEOUT = 0;
  static final int CAPI_EVENT_HANGUP = 1;
  static final int CAPI_EVENT_INCOMING = 2;
  static final int CAPI_EVENT_DONE = 3;
  static final int CAPI_EVENT_DIALTONE = 4;
  static final int CAPI_EVENT_CONNECTED = 5;
  
  static final int CAPI_REASON_TECHNICAL = 1;
  static final int CAPI_REASON_BUSY = 2;
  static final int CAPI_REASON_WRONGNUMBER = 3;
  static final int CAPI_REASON_REJECTED = 4;
  static final int CAPI_REASON_NOANSWER = 5;

  public int id; /* for INCOMING */
  public int type;
  public String msisdn;
  public String called_msisdn;
  public int jobid;
  public char tone;
  public int reason;

  /**
   * Adds the field that matters for the type: the reason for hangup, the job for done and the tone
   * for dialtone. Unknown type codes print *UNKNOWN*, and msisdn is always appended even when it
   * is null.
   */
  public String toString() {
	String name = "";
	switch(type) {
		case TIMEOUT:
			name = "TIMEOUT";
			break;
		case CAPI_EVENT_HANGUP:
			name = "HANGUP reason=" + reason;
			break;
		case CAPI_EVENT_INCOMING:
			name = "INCOMING";
			break;
		case CAPI_EVENT_DONE:
			name = "DONE job=" + jobid;
			break;
		case CAPI_EVENT_DIALTONE:
			name = "DIALTONE tone=" + tone;
			break;
		case CAPI_EVENT_CONNECTED:
			name = "CONNECTED";
			break;
		default:
			name = "*UNKNOWN*";
			break;
	}
	name += " msisdn=" + msisdn;
	return name;
  }

}
