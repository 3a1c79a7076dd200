/*
 * Models a security profile: its type, name, description, CA certificate and server certificate,
 * plus a table-backed list of key and certificate pairs kept free of duplicates. A profile can be
 * built for a new dialog entry, as a placeholder, or from a database row.
 * validationSecurityProfile checks an external profile's certificates and whether it has stored
 * certificates, and returns a numeric status. When a certificate has expired, it also changes the
 * database and notifies the server.
 */
package com.zennenia.tc.param.security;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

public class SecurityProfile {
    /**
     * -1 until setId is called or the ID column is read.
     */
    private Integer id = -1;
    private SecurityProfileType type;
    private String name;
    private DTLSCertificate caCert;
    private DTLSCertificate serverCert;
    private String description;
    /**
     * Full PEM sources of the certificates in certs. It lets addCert reject a pair whose
     * certificate is already listed.
     */
    private HashSet<String> setOfCerts = new HashSet<>();
    private SecurityProfilesEditTab.JTableModelAdaptor certs;
    private boolean serverCertWasReseted = false;

    SecurityProfile(SecurityProfileType profileType) {
        type = profileType;
    }

    /**
     * Placeholder profile: the name is the "no profile" text and the type stays null.
     */
    public SecurityProfile(){
        this.name = Common.getStr("param.security.ProfileCreateDialog.NoProfileText");
    }

    public SecurityProfile(ResultSet res) throws Exception {
        this.id = res.getInt("ID");
        // An unknown TYPE string makes valueOf throw, which aborts construction.
        this.type = SecurityProfileType.valueOf(res.getString("TYPE"));
        this.name = res.getString("NAME");
        this.description = res.getString("DESCRIPTION");
        String caCertString = res.getString("CA_CERT");
        if (!caCertString.isEmpty()) {
            try {
                // If the chain cannot be built, the raw PEM is kept through the plain constructor,
                // so the profile still loads. An empty column leaves caCert null.
                this.caCert = DTLSCertificateFactory.fromPem(caCertString);
            } catch (ChainBuildingException ex) {
                Common.logException(ex);
                this.caCert = new DTLSCertificate(caCertString);
            }
        }
        String caServCertString = res.getString("SERVER_CERT");
        if (!caServCertString.isEmpty()){
            this.serverCert = new DTLSCertificate(caServCertString);
        }
    }
    
    /**
     * Must run before addCert, because certs is created only here. It rebuilds the duplicate set
     * from the given pairs.
     */
    void InitCerts(Vector<SecurityProfilesEditTab.KeyCertPair> pairs) {
        this.certs = new SecurityProfilesEditTab.JTableModelAdaptor(new DynamicListModel<>(pairs));
        for(int i = 0; i < certs.getSize(); i++) {
            setOfCerts.add(certs.getElementAt(i).getCertificate().getFullSource());
        }
    }
    
    void addCert(SecurityProfilesEditTab.KeyCertPair newPair) {
        // add returns false for a source already present, so a duplicate pair never reaches the
        // table.
        if (setOfCerts.add(newPair.getCertificate().getFullSource())) {
            certs.add(newPair);
        }
    }
    
    /**
     * Keeps the duplicate set in step with the table by removing the pair's source before the row
     * itself.
     */
    void removeCert(int index) {
        if (certs == null)
            return;
        SecurityProfilesEditTab.KeyCertPair pair = certs.getElementAt(index);
        if (pair == null)
            return;
        setOfCerts.remove(pair.getCertificate().getFullSource());
        certs.remove(index);
    }
    
    SecurityProfilesEditTab.JTableModelAdaptor getCertificates() {
        return certs;
    }

    DTLSCertificate getCaCert() {
        return caCert;
    }
    
    public SecurityProfileType getType() {
        return type;
    }

    String getName() {
        return name;
    }
    
    String getDescription() {
        return description;
    }

    void setCaCert(DTLSCertificate newCaCert) {
        caCert = newCaCert;
    }
    
    void setName(String name) {
        this.name = name;
    }

    void setDescription(String description) {
        this.description = description;
    }
    
    public String toString() {
        return name;
    }

    DTLSCertificate getServerCert(){
        return this.serverCert;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The flag stays true for the life of this object; no shown code clears it.
     */
    public void resetServerCert(){
        this.serverCert = null;
        this.serverCertWasReseted = true;
    }

    /**
     * Status codes: 0 valid or not EXTERNAL, 1 no server certificate, 2 CA not yet valid, 3 CA
     * expired and profile deleted, 4 server certificate not yet valid, 5 server certificate
     * expired and cleared, 6 no stored certificates or the count query failed. Only the null
     * server certificate check applies to every type.
     */
    public int validationSecurityProfile(){
        if (this.serverCert == null)
            return 1;
        if (this.type.equals(SecurityProfileType.EXTERNAL)){
            try {
                this.caCert.x509Certificate.checkValidity();
            } catch (CertificateNotYetValidException e){
                return 2;
            } catch (CertificateExpiredException e){
                this.actualizationSecProfile(true);
                return 3;
            }
            try {
                this.serverCert.x509Certificate.checkValidity();
            } catch (CertificateNotYetValidException e) {
                return 4;
            } catch (CertificateExpiredException e){
                this.actualizationSecProfile(false);
                return 5;
            }
            // The connection is always returned to the pool in finally, including the early return
            // of 6.
            SqlConnection connection =  SqlPool.alloc();
            try {
                ResultSet resultSet = connection.query("SELECT COUNT(*) as count FROM CERTIFICATES WHERE SEC_PROFILE_ID="+this.id);
                if (resultSet.next()){
                    int a = resultSet.getInt("count");
                    if (a == 0)
                        return 6;
                }
            } catch (SQLException e){
                Common.logException(e);
                return 6;
            } finally {
                SqlPool.release(connection);
            }
        }
        return 0;
    }

    /**
     * true deletes the whole profile row; false blanks only the stored server certificate and key.
     * An SQL failure is only logged, and the server is still notified when connected.
     */
    private void actualizationSecProfile(boolean deleteAllProfile){
        SqlConnection connection = SqlPool.alloc();
        String query = deleteAllProfile?"DELETE FROM SEC_PROFILE WHERE ID = "+this.id:
                "UPDATE SEC_PROFILE SET SERVER_CERT='', SERVER_KEY='' WHERE ID="+this.id;

            try {
                connection.update(query);
            } catch (SQLException e) {
                Common.logException(e);
            } finally {
                SqlPool.release(connection);
            }
        if (Server.get().isConnected()){
            try {
                Message message = new Message();
                message.putAsyncHeader(342);
                Server.get().sendAsync(message);
            } catch (Exception xE) {
                Common.logException(xE);
            }
        }

    }

    public boolean isServerCertWasReseted() {
        return serverCertWasReseted;
    }

    public enum SecurityProfileType {
        INTERNAL,
        EXTERNAL;

        @Override
        public String toString() {
            // Looks up a localized label by constant name, for example the key ending in
            // ".EXTERNAL". The type combo box shows this label.
            return Common.getStr("param.security.ProfileCreateDialog."+name());
        }
    }
}
