/*
 * A complaint record holding a type and free text; the constructor takes the type first.
 */
package se.brisatra.quizkampen.models;

public class QkCqmComplaintData {
    public String complaintText;
    public String complaintType;

    public QkCqmComplaintData(String complaintType, String complaintText) {
        this.complaintText = complaintText;
        this.complaintType = complaintType;
    }
}
