package com.talrero.parafaithhlibrary.discount;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A discount the site offers: its percentage (or a variable amount entered at the till), what it
 * requires (coupon, remarks, manager approval) and the transaction profile it brings.
 */
public class DiscountsDTO {

    private int discountId;
    private String discountName;
    private boolean autoApply;
    private boolean couponMandatory;
    private boolean remarksMandatory;
    private boolean variableMandatory;
    private boolean managerApprovalRequired;
    private boolean displayInPos;
    private int transactionProfileId = -1;

    /**
     * Reads one DiscountsDTO element of the server's reply.
     */
    public DiscountsDTO(SoapObject discount) {
        read(discount);
    }

    /**
     * The discount of the coupon couponNumber (GetCouponDiscount); an unknown or used coupon
     * throws with the server's message.
     */
    public DiscountsDTO(Server server, String couponNumber) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("couponNumber", couponNumber));
        SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCouponDiscount",
                "http://webservice.example/GetCouponDiscount", params);
        read((SoapObject) response.getProperty(0));
    }

    private void read(SoapObject discount) {
        this.discountId = Integer.parseInt(discount.getPropertyAsString("DiscountId"));
        this.discountName = discount.getPrimitivePropertyAsString("DiscountName");
        this.autoApply = Boolean.parseBoolean(discount.getPropertyAsString("AutomaticApply"));
        this.couponMandatory = Boolean.parseBoolean(discount.getPropertyAsString("CouponMandatory"));
        this.remarksMandatory = Boolean.parseBoolean(discount.getPropertyAsString("RemarksMandatory"));
        this.variableMandatory = Boolean.parseBoolean(discount.getPropertyAsString("VariableDiscounts"));
        this.managerApprovalRequired = Boolean.parseBoolean(discount.getPropertyAsString("ManagerApprovalRequired"));
        this.displayInPos = Boolean.parseBoolean(discount.getPropertyAsString("DisplayInPOS"));
        this.transactionProfileId = Integer.parseInt(discount.getPropertyAsString("TransactionProfileId"));
    }

    public int getDiscountId() {
        return discountId;
    }

    public String getDiscountName() {
        return discountName;
    }

    /** Applied by the server by itself; not chosen by hand. */
    public boolean isAutoApply() {
        return autoApply;
    }

    public boolean isCouponMandatory() {
        return couponMandatory;
    }

    public boolean isRemarksMandatory() {
        return remarksMandatory;
    }

    /** The amount is entered when the discount is applied. */
    public boolean isVariableMandatory() {
        return variableMandatory;
    }

    public boolean isManagerApprovalRequired() {
        return managerApprovalRequired;
    }

    public boolean isDisplayInPos() {
        return displayInPos;
    }

    /** The transaction profile the discount brings, -1 for none. */
    public int getTransactionProfileId() {
        return transactionProfileId;
    }
}
