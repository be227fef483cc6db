/*
 * Card view combining type, UID and presence, plus enums for communication mode and status.
 */
package plus;

import api.CardInfo;
import api.Presence;

public interface PlusCard extends CardInfo, Presence {
    public enum PlusMode {ISO, Native}

    ;

    public enum PlusStatus {SL0, SL3, UNKNOWN}

    ;
}
