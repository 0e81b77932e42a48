/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: the terminal a request is made at. Each code is sent as its name.
 */
package com.elementps.TransForm.Mobile.SDK.Express;

/**
 * Every code starts at Default, except Unknown for the type and NotUsed for MotoECICode, so a code
 * never set is still sent. A setter given null drops that element from the request, since
 * RequestMessage.el skips null values.
 */
public class Terminal {
    public enum CardPresentCode { Default, Present, NotPresent }
    public enum CardHolderPresentCode { Default, Present, NotPresent }
    public enum CVVPresenceCode { Default, NotProvided, Provided }
    public enum CapabilityCode { Default, MagstripeReader, KeyEntered, ChipReader }
    public enum EnvironmentCode { Default, LocalAttended, LocalUnattended, ECommerce }
    public enum Type { Unknown, PointOfSale, ECommerce, Mobile }
    public enum MotoECICode { NotUsed, Single, Recurring }
    public enum CardInputCode { Default, MagstripeRead, ManualKeyed }

    String terminalID;
    String terminalSerialNumber;
    CardPresentCode cardPresentCode = CardPresentCode.Default;
    CardHolderPresentCode cardholderPresentCode = CardHolderPresentCode.Default;
    CVVPresenceCode cvvPresenceCode = CVVPresenceCode.Default;
    CapabilityCode terminalCapabilityCode = CapabilityCode.Default;
    EnvironmentCode terminalEnvironmentCode = EnvironmentCode.Default;
    Type terminalType = Type.Unknown;
    MotoECICode motoECICode = MotoECICode.NotUsed;
    CardInputCode cardInputCode = CardInputCode.Default;

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    public void setCardPresentCode(CardPresentCode code) {
        cardPresentCode = code;
    }

    public void setCardholderPresentCode(CardHolderPresentCode code) {
        cardholderPresentCode = code;
    }

    public void setCVVPresenceCode(CVVPresenceCode code) {
        cvvPresenceCode = code;
    }

    public void setTerminalCapabilityCode(CapabilityCode code) {
        terminalCapabilityCode = code;
    }

    public void setTerminalEnvironmentCode(EnvironmentCode code) {
        terminalEnvironmentCode = code;
    }

    public void setTerminalType(Type type) {
        terminalType = type;
    }

    public void setMotoECICode(MotoECICode code) {
        motoECICode = code;
    }

    public void setCardInputCode(CardInputCode code) {
        cardInputCode = code;
    }
}
