/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: what the request messages share. A request is sent as the XML
 * of Element Express: <Method xmlns="https://transaction.elementexpress.com"> with the Credentials,
 * Application, Terminal, Card and Transaction elements.
 */
package com.elementps.TransForm.Mobile.SDK.Express;

/**
 * toXml writes the method's root element in the Element Express namespace, then Credentials and
 * Application every time, and Terminal, Card and Transaction only when they are set. el leaves out
 * any element whose value is null, escapes &, < and > in the rest, and writes enums by their
 * names. flag writes the BooleanType flags as 1 or 0.
 */
public abstract class RequestMessage {
    final Credentials credentials;
    final Application application;
    Terminal terminal;
    Card card;
    Transaction transaction;

    RequestMessage(Credentials credentials, Application application) {
        this.credentials = credentials;
        this.application = application;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /** The request's element name, e.g. CreditCardSale. */
    abstract String method();

    /** The class of the reply to this request, as ExpressCompletedEvent.getType() gives it. */
    abstract Class<?> responseType();

    String toXml() {
        StringBuilder xml = new StringBuilder("<").append(method()).append(" xmlns=\"https://transaction.elementexpress.com\">");
        xml.append("<Credentials>").append(el("AccountID", credentials.accountID)).append(el("AccountToken", credentials.accountToken))
                .append(el("AcceptorID", credentials.acceptorID)).append(el("NewAccountToken", credentials.newAccountToken)).append("</Credentials>");
        xml.append("<Application>").append(el("ApplicationID", application.applicationID))
                .append(el("ApplicationName", application.applicationName))
                .append(el("ApplicationVersion", application.applicationVersion)).append("</Application>");
        if (terminal != null)
            xml.append("<Terminal>").append(el("TerminalID", terminal.terminalID))
                    .append(el("TerminalType", terminal.terminalType)).append(el("CardPresentCode", terminal.cardPresentCode))
                    .append(el("CardholderPresentCode", terminal.cardholderPresentCode))
                    .append(el("CardInputCode", terminal.cardInputCode)).append(el("CVVPresenceCode", terminal.cvvPresenceCode))
                    .append(el("TerminalCapabilityCode", terminal.terminalCapabilityCode))
                    .append(el("TerminalEnvironmentCode", terminal.terminalEnvironmentCode))
                    .append(el("MotoECICode", terminal.motoECICode))
                    .append(el("TerminalSerialNumber", terminal.terminalSerialNumber)).append("</Terminal>");
        if (card != null)
            xml.append("<Card>").append(el("MagneprintData", card.magneprintData))
                    .append(el("EncryptedFormat", card.encryptedFormat)).append("</Card>");
        if (transaction != null)
            xml.append("<Transaction>").append(el("TransactionAmount", transaction.transactionAmount))
                    .append(el("MarketCode", transaction.marketCode)).append(el("ClerkNumber", transaction.clerkNumber))
                    .append(el("ReferenceNumber", transaction.referenceNumber)).append(el("TicketNumber", transaction.ticketNumber))
                    .append(el("PartialApprovedFlag", flag(transaction.partialApprovedFlag)))
                    .append(el("DuplicateCheckDisableFlag", flag(transaction.duplicateCheckDisableFlag)))
                    .append(el("DuplicateOverrideFlag", flag(transaction.duplicateOverrideFlag)))
                    .append(el("ReversalType", transaction.reversalType)).append("</Transaction>");
        return xml.append("</").append(method()).append(">").toString();
    }

    private static String flag(Express.BooleanType flag) {
        return flag == null ? null : (flag == Express.BooleanType.True ? "1" : "0");
    }

    private static String el(String name, Object value) {
        if (value == null)
            return "";
        String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
