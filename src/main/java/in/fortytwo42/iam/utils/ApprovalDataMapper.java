/*
 * Converts approval attempts and applications between three forms: web entities exchanged with a
 * server, app model objects, and rows read from Android cursors. Inbound, toApprovalAttempt
 * flattens an attempt's consumer view, its enterprise and that enterprise's application list into
 * one ApprovalAttempt, and toApprovalAttempts applies it to a list. Outbound, the two
 * toWeApprovalAttempt methods rebuild a web entity and attach a signature that
 * CryptoHelper.hmacSha256Hex computes over the CSV built by ApprovalAttemptCsv.csvFromAttempt. The
 * cursor readers build models or web entities from named columns. Every method is static and no
 * state is shared, so calls may come in any order.
 */
package in.fortytwo42.iam.utils;

import android.database.Cursor;
import android.util.Log;

import in.fortytwo42.iam.models.Application;
import in.fortytwo42.iam.models.ApprovalAttempt;
import in.fortytwo42.iam.webentities.WeApplication;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;
import in.fortytwo42.iam.webentities.WeApprovalAttemptData;
import in.fortytwo42.iam.webentities.WeConsumer;
import in.fortytwo42.iam.webentities.WeEnterprise;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract so it is never instantiated; every member below is a static helper.
 */
public abstract class ApprovalDataMapper {

    /**
     * Copies only id and name from each web application, so status and any other fields are
     * dropped. Input order is kept, and an empty input list gives an empty result.
     */
    public static List toApplications(List<WeApplication> weApplications) {
        List<Application> applications = new ArrayList<>();
        for (WeApplication weApplication : weApplications) {
            Application application = new Application();
            application.setId(weApplication.getApplicationId());
            application.setApplicationName(weApplication.getApplicationName());
            applications.add(application);
        }
        return applications;
    }

    /**
     * Id and version are always copied, but every other field is set only inside the consumer-view
     * check. An attempt without a consumer view therefore comes back with only id and version, and
     * all other fields keep the model's defaults.
     */
    public static ApprovalAttempt toApprovalAttempt(WeApprovalAttempt weApprovalAttempt) {
        ApprovalAttempt approvalAttempt = new ApprovalAttempt();
        approvalAttempt.setId(weApprovalAttempt.getId());
        approvalAttempt.setVersion(weApprovalAttempt.getVersion());
        WeApprovalAttemptData weApprovalAttemptData = weApprovalAttempt.getConsumerView();
        if (weApprovalAttemptData != null) {
            approvalAttempt.setApprovalTimeout(weApprovalAttemptData.getApprovalTimeout());
            approvalAttempt.setApprovalStatus(weApprovalAttemptData.getApprovalStatus());
            approvalAttempt.setTransactionId(weApprovalAttemptData.getTransactionId());
            approvalAttempt.setValidtill(weApprovalAttemptData.getValidtill());
            approvalAttempt.setTransactionSummary(weApprovalAttemptData.getTransactionSummary());
            approvalAttempt.setDateTimeCreated(weApprovalAttemptData.getDateTimeCreated());
            approvalAttempt.setDateTimeModified(weApprovalAttemptData.getDateTimeModified());
            approvalAttempt.setAuthenticated(weApprovalAttemptData.getAuthenticated());
            approvalAttempt.setAcknowledgementStatus(weApprovalAttemptData.getAcknowledgementStatus());
            approvalAttempt.setApprovalAttemptType(weApprovalAttemptData.getApprovalAttemptType());
            approvalAttempt.setSignTransactionId(weApprovalAttemptData.getSignTransactionId());
            approvalAttempt.setTransactionDetails(weApprovalAttemptData.getTransactionDetails());
            if(weApprovalAttemptData.getLogo() != null){
                // Keep only the part after the last comma
                String[] logoParts = weApprovalAttemptData.getLogo().split(",");
                // String.split drops trailing empty strings, so a logo of only commas, such as
                // ",", splits to an empty array. This guard then leaves the logo unset instead of
                // indexing -1. For "prefix,ABC" the array is ["prefix", "ABC"] and "ABC" is
                // stored, while a logo with no comma is stored whole.
                if (logoParts.length > 0) {
                    approvalAttempt.setLogo(logoParts[logoParts.length - 1]);
                }
            }
            // The application id is copied whenever the view exists. The consumer id is copied
            // only when a consumer object is attached, so a view without one leaves consumerId
            // unset.
            if (weApprovalAttempt.getConsumerView() != null) {
                approvalAttempt.setApplicationId(weApprovalAttempt.getConsumerView().getApplicationId());
                if(weApprovalAttempt.getConsumerView().getConsumer() != null) {
                    approvalAttempt.setConsumerId(weApprovalAttempt.getConsumerView().getConsumer().getId());
                }
            }
            // Enterprise id, name and the application name are filled only when an enterprise is
            // attached.
            if(weApprovalAttemptData.getEnterprise() != null) {
                approvalAttempt.setEnterpriseId(weApprovalAttemptData.getEnterprise().getEnterpriseId());
                approvalAttempt.setEnterpriseName(weApprovalAttemptData.getEnterprise().getEnterpriseName());
                List<WeApplication> weApplications = weApprovalAttemptData.getEnterprise().getApplications();
                if (weApplications != null){
                    for (WeApplication weApplication : weApplications) {
                        // The name is found by matching ids within the enterprise's applications.
                        // With no match the name stays unset, and if several entries share the id
                        // the last one wins.
                        if (weApplication.getApplicationId().equals(weApprovalAttemptData.getApplicationId())){
                            approvalAttempt.setApplicationName(weApplication.getApplicationName());
                        }
                    }
                }

            }
        }
        return approvalAttempt;
    }

    /**
     * Maps each element through toApprovalAttempt and keeps input order; an empty list gives an
     * empty result.
     */
    public static List toApprovalAttempts(List<WeApprovalAttempt> weApprovalAttempts) {
        List<ApprovalAttempt> approvalAttempts = new ArrayList<>();
        for (WeApprovalAttempt weApprovalAttempt : weApprovalAttempts) {
            ApprovalAttempt approvalAttempt = toApprovalAttempt(weApprovalAttempt);
            approvalAttempts.add(approvalAttempt);
        }
        return approvalAttempts;
    }

    /**
     * Reads only the cursor's current row and never moves the cursor, so the caller must position
     * it first, for example with moveToFirst. The cursor is left open for the caller to close.
     * With zero rows the result has no id, no version and no consumer view.
     */
    public static WeApprovalAttempt readWeApprovalAttempt(Cursor transactionAttemptData) {
        WeApprovalAttempt weApprovalAttempt = new WeApprovalAttempt();
        if (transactionAttemptData.getCount() > 0) {
            weApprovalAttempt.setId(transactionAttemptData.getString(transactionAttemptData.getColumnIndex("resource_id")));
            weApprovalAttempt.setVersion(transactionAttemptData.getLong(transactionAttemptData.getColumnIndex("version")));
            WeApprovalAttemptData weApprovalAttemptData = new WeApprovalAttemptData();
            weApprovalAttemptData.setAcknowledgementStatus(transactionAttemptData.getString(transactionAttemptData.getColumnIndex("ack_status")));
            weApprovalAttemptData.setTransactionDetails(transactionAttemptData.getString(transactionAttemptData.getColumnIndex("transaction_details")));
            weApprovalAttemptData.setTransactionSummary(transactionAttemptData.getString(transactionAttemptData.getColumnIndex("transaction_summary")));
            String approvalTransactionType = transactionAttemptData.getString(transactionAttemptData.getColumnIndex("approval_attempt_type"));
            // The sign transaction id is read only for attempts of type "SIGN"; any other type
            // leaves it null in the entity.
            if (approvalTransactionType.equals("SIGN")) {
                weApprovalAttemptData.setSignTransactionId(transactionAttemptData.getString(transactionAttemptData.getColumnIndex("sign_transaction_id")));
            }
            // The consumer is rebuilt holding only its id; no other consumer fields are stored in
            // this row.
            WeConsumer weConsumer = new WeConsumer();
            weConsumer.setId(transactionAttemptData.getString(transactionAttemptData.getColumnIndex("consumer_id")));
            weApprovalAttemptData.setConsumer(weConsumer);
            weApprovalAttemptData.setTransactionId(transactionAttemptData.getString(transactionAttemptData.getColumnIndex("transaction_id")));
            Log.e("DataUtils", "run: SendingTransactionId " + weApprovalAttemptData.getTransactionId());
            weApprovalAttemptData.setApprovalAttemptType(approvalTransactionType);
            weApprovalAttemptData.setApplicationId(transactionAttemptData.getString(transactionAttemptData.getColumnIndex("application_id")));
            weApprovalAttempt.setConsumerView(weApprovalAttemptData);
        }
        return weApprovalAttempt;
    }

    /**
     * Only id, version, acknowledgement status, approval status and the signature are placed in
     * the outgoing entity. A GeneralSecurityException from signing is passed on to the caller, and
     * no entity is returned.
     */
    public static WeApprovalAttempt toWeApprovalAttempt(ApprovalAttempt approvalAttempt) throws GeneralSecurityException {
        WeApprovalAttempt weApprovalAttempt = new WeApprovalAttempt();
        weApprovalAttempt.setId(approvalAttempt.getId());
        weApprovalAttempt.setVersion(approvalAttempt.getVersion());

        WeApprovalAttemptData weApprovalAttemptData = new WeApprovalAttemptData();
        weApprovalAttemptData.setAcknowledgementStatus(approvalAttempt.getAcknowledgementStatus());
        weApprovalAttemptData.setApprovalStatus(approvalAttempt.getApprovalStatus());
        // The CSV is built from the model, not from the entity being assembled. What the signature
        // covers is therefore decided by csvFromAttempt, not by which fields are copied here.
        String data = ApprovalAttemptCsv.csvFromAttempt(approvalAttempt);
        String userSignature = CryptoHelper.hmacSha256Hex(data);
        weApprovalAttemptData.setUserSignedData(userSignature);
        weApprovalAttempt.setConsumerView(weApprovalAttemptData);
        return weApprovalAttempt;
    }

    /**
     * Same signed payload as toWeApprovalAttempt, plus the application id, a consumer holding only
     * its id, and the type and transaction fields that the caller's CSV and sign check read. These
     * are set after signing and have no effect on the signature.
     */
    public static WeApprovalAttempt toWeApprovalAttemptWithConsumer(ApprovalAttempt approvalAttempt) throws GeneralSecurityException {
        WeApprovalAttempt weApprovalAttempt = new WeApprovalAttempt();
        weApprovalAttempt.setId(approvalAttempt.getId());
        weApprovalAttempt.setVersion(approvalAttempt.getVersion());

        WeApprovalAttemptData weApprovalAttemptData = new WeApprovalAttemptData();
        weApprovalAttemptData.setAcknowledgementStatus(approvalAttempt.getAcknowledgementStatus());
        weApprovalAttemptData.setApprovalStatus(approvalAttempt.getApprovalStatus());
        String data = ApprovalAttemptCsv.csvFromAttempt(approvalAttempt);
        String userSignature = CryptoHelper.hmacSha256Hex(data);
        weApprovalAttemptData.setUserSignedData(userSignature);
        weApprovalAttempt.setConsumerView(weApprovalAttemptData);
        weApprovalAttempt.getConsumerView().setApplicationId(approvalAttempt.getApplicationId());
        weApprovalAttemptData.setApprovalAttemptType(approvalAttempt.getApprovalAttemptType());
        weApprovalAttemptData.setTransactionId(approvalAttempt.getTransactionId());
        weApprovalAttemptData.setTransactionSummary(approvalAttempt.getTransactionSummary());
        weApprovalAttemptData.setTransactionDetails(approvalAttempt.getTransactionDetails());
        weApprovalAttemptData.setSignTransactionId(approvalAttempt.getSignTransactionId());

        // As in readWeApprovalAttempt, the consumer carries only its id.
        WeConsumer consumerEnt =new WeConsumer();
        consumerEnt.setId(approvalAttempt.getConsumerId());
        weApprovalAttempt.getConsumerView().setConsumer(consumerEnt);
        return weApprovalAttempt;
    }

    /**
     * Iterates with moveToNext from the cursor's current position, so a freshly returned cursor,
     * which starts before the first row, yields every row. The cursor is closed once it is read,
     * and a null cursor gives an empty list.
     */
    public static List readApplications(Cursor applicationData) {
        List list = new ArrayList();
        if (applicationData != null) {
            while (applicationData.moveToNext()) {
                Application application = new Application();
                application.setId(applicationData.getString(applicationData.getColumnIndex("resource_id")));
                application.setApplicationName(applicationData.getString(applicationData.getColumnIndex("application_name")));
                list.add(application);
            }
            applicationData.close();
        }
        return list;
    }

    /**
     * Flattens the applications of every enterprise and keeps only those whose status equals
     * "ACTIVE" exactly, including case. For example, enterprise A with [x ACTIVE, y INACTIVE]
     * followed by B with [z ACTIVE] yields [x, z], in enterprise order then application order.
     */
    public static ArrayList getActiveApplications(List<WeEnterprise> weEnterprises) {
        ArrayList filteredApplication = new ArrayList();
        for (WeEnterprise weEnterprise : weEnterprises) {
            List<WeApplication> applications = weEnterprise.getApplications();
            for (WeApplication application : applications) {
                if (application.getStatus().equals("ACTIVE")) {
                    filteredApplication.add(application);
                }
            }
        }
        return filteredApplication;
    }

    /**
     * Returns null for a null cursor, whereas readApplications returns an empty list in that case.
     * Otherwise every row from the current position is read into a model, and the cursor is closed
     * afterwards.
     */
    public static ArrayList readApprovalAttempts(Cursor cursor, boolean isForApplications) {
        ArrayList arrayList = null;
        if (cursor != null) {
            arrayList = new ArrayList();
            while (cursor.moveToNext()) {
                ApprovalAttempt approvalAttempt = new ApprovalAttempt();

                approvalAttempt.setId(cursor.getString(cursor.getColumnIndex("resource_id")));
                approvalAttempt.setAcknowledgementStatus(cursor.getString(cursor.getColumnIndex("ack_status")));
                approvalAttempt.setApprovalStatus(cursor.getString(cursor.getColumnIndex("approval_status")));
                approvalAttempt.setTransactionDetails(cursor.getString(cursor.getColumnIndex("transaction_details")));
                approvalAttempt.setTransactionSummary(cursor.getString(cursor.getColumnIndex("transaction_summary")));
                approvalAttempt.setDateTimeCreated(cursor.getLong(cursor.getColumnIndex("created_on")));
                approvalAttempt.setDateTimeModified(cursor.getLong(cursor.getColumnIndex("dateTimeModified")));
                approvalAttempt.setLogo(cursor.getString(cursor.getColumnIndex("enterprise_logo")));
                // These columns are looked up only when the flag is set, so a cursor built for the
                // other case does not need to contain them. When the flag is false, those fields
                // keep the model's defaults.
                if (isForApplications) {
                    approvalAttempt.setVersion(cursor.getLong(cursor.getColumnIndex("version")));
                    approvalAttempt.setApprovalTimeout(cursor.getLong(cursor.getColumnIndex("approval_timeout")));
                    approvalAttempt.setTransactionId(cursor.getString(cursor.getColumnIndex("transaction_id")));
                    approvalAttempt.setValidtill(cursor.getLong(cursor.getColumnIndex("validity")));
                    // The flag is stored as an integer, so only 1 maps to true and any other
                    // value, including 0, maps to false.
                    approvalAttempt.setAuthenticated(cursor.getInt(cursor.getColumnIndex("authenticated")) == 1);
                    approvalAttempt.setConsumerId(cursor.getString(cursor.getColumnIndex("consumer_id")));
                    approvalAttempt.setApplicationName(cursor.getString(cursor.getColumnIndex("application_name")));
                    approvalAttempt.setApplicationId(cursor.getString(cursor.getColumnIndex("application_id")));
                    approvalAttempt.setApprovalAttemptType(cursor.getString(cursor.getColumnIndex("approval_attempt_type")));
                }
                // Enterprise name and id are read in both modes, so every cursor passed here must
                // include those columns.
                approvalAttempt.setEnterpriseName(cursor.getString(cursor.getColumnIndex("enterprise_name")));
                approvalAttempt.setEnterpriseId(cursor.getString(cursor.getColumnIndex("enterprise_id")));
                arrayList.add(approvalAttempt);
            }
            cursor.close();
        }
        return arrayList;
    }
}
