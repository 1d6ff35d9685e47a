/*
 * Holds the data of one exchange with the payment app: print options, a return timeout, the
 * caller's package and session, the amount, and the fields of a transaction result. It can be
 * flattened into an Android Parcel and rebuilt from one. ThirdPartyManager also serializes it to
 * JSON with Gson, both for requests and for reading responses.
 */
package com.melvonex.thirdparty.container;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson reads these package-private fields by reflection and uses their names as JSON keys, so
 * renaming a field changes the JSON that is sent and the keys expected in a response.
 */
public class ThirdPartyDTO implements Parcelable {

    /**
     * Each boolean travels in the Parcel as one byte, 1 for true and 0 for false.
     */
    boolean printCustomerReceipt;
    boolean printExtraBitmap;
    String extraPrint;

    /**
     * Defaults to 0 when the no-arg constructor is used and the setter is never called.
     */
    int returnTimeout;
    String packageName;
    String sessionID;

    /**
     * Kept as a String with no parsing or validation, so whatever format the caller sets is sent
     * as is.
     */
    String amount;

    String responseMessage;
    String responseCode;
    String maskPan;
    String rrn;
    String trace;
    String date;
    String time;
    String terminalID;
    String merchantID;
    String serial;


    /**
     * Reads values in exactly the order writeToParcel writes them, because a Parcel stores no
     * field names. Adding, removing or reordering a field in only one of the two methods shifts
     * every later value. For example, a string read where the int timeout was written would
     * misalign all the strings after it.
     */
    protected ThirdPartyDTO(Parcel in) {
        // Any nonzero byte reads as true, not only 1.
        printCustomerReceipt = in.readByte() != 0;
        printExtraBitmap = in.readByte() != 0;
        extraPrint = in.readString();
        returnTimeout = in.readInt();
        packageName = in.readString();
        sessionID = in.readString();
        amount = in.readString();
        responseMessage = in.readString();
        responseCode = in.readString();
        maskPan = in.readString();
        rrn = in.readString();
        trace = in.readString();
        date = in.readString();
        time = in.readString();
        terminalID = in.readString();
        merchantID = in.readString();
        serial = in.readString();
    }

    /**
     * Leaves every String null, both booleans false and the timeout 0. Gson can also create
     * instances through this constructor.
     */
    public ThirdPartyDTO() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reading constructor field for field.
        dest.writeByte((byte) (printCustomerReceipt ? 1 : 0));
        dest.writeByte((byte) (printExtraBitmap ? 1 : 0));
        dest.writeString(extraPrint);
        dest.writeInt(returnTimeout);
        dest.writeString(packageName);
        dest.writeString(sessionID);
        dest.writeString(amount);
        dest.writeString(responseMessage);
        dest.writeString(responseCode);
        dest.writeString(maskPan);
        dest.writeString(rrn);
        dest.writeString(trace);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(terminalID);
        dest.writeString(merchantID);
        dest.writeString(serial);
    }

    public boolean isPrintCustomerReceipt() {
        return printCustomerReceipt;
    }

    public void setPrintCustomerReceipt(boolean printCustomerReceipt) {
        this.printCustomerReceipt = printCustomerReceipt;
    }

    public boolean isPrintExtraBitmap() {
        return printExtraBitmap;
    }

    public void setPrintExtraBitmap(boolean printExtraBitmap) {
        this.printExtraBitmap = printExtraBitmap;
    }

    public String getExtraPrint() {
        return extraPrint;
    }

    public void setExtraPrint(String extraPrint) {
        this.extraPrint = extraPrint;
    }

    public int getReturnTimeout() {
        return returnTimeout;
    }

    public void setReturnTimeout(int returnTimeout) {
        this.returnTimeout = returnTimeout;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getMaskPan() {
        return maskPan;
    }

    public void setMaskPan(String maskPan) {
        this.maskPan = maskPan;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android needs this static CREATOR to rebuild the object from a Parcel. createFromParcel
     * delegates to the protected constructor, and newArray returns an array whose slots are all
     * null. Gson skips static fields, so CREATOR never appears in the JSON.
     */
    public static final Creator<ThirdPartyDTO> CREATOR = new Creator<ThirdPartyDTO>() {
        @Override
        public ThirdPartyDTO createFromParcel(Parcel in) {
            return new ThirdPartyDTO(in);
        }


        @Override
        public ThirdPartyDTO[] newArray(int size) {
            return new ThirdPartyDTO[size];
        }
    };

    /**
     * Shows only the amount and the result fields. The print flags, extraPrint, returnTimeout,
     * packageName and sessionID are left out, and null fields print as the text null.
     */
    @Override
    public String toString() {
        return "ThirdPartyDTO{" +
                " responseMessage='" + responseMessage + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", amount='" + amount + '\'' +
                ", maskPan='" + maskPan + '\'' +
                ", rrn='" + rrn + '\'' +
                ", trace='" + trace + '\'' +
                ", date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", terminalID='" + terminalID + '\'' +
                ", merchantID='" + merchantID + '\'' +
                ", serial='" + serial + '\'' +
                '}';
    }
}
