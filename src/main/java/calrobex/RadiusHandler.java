/*
 * A TinyRadius server that only handles accounting, turning Framed-IP-Address records into Talkie
 * sessions. Every client gets the one configured shared secret.
 */
package calrobex;

import java.net.InetSocketAddress;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.*;
import org.tinyradius.util.*;

public class RadiusHandler extends RadiusServer {

    private Main main = null;

    public RadiusHandler(Main main) {
        this.main = main;
    }

    public String getSharedSecret(InetSocketAddress client) {
        return main.config.radiusSharedSecret;
    }

    public String getUserPassword(String userName) {
        return null; // Accounting only.
    }

    public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client) throws RadiusException {
        RadiusAttribute ip = request.getAttribute(8); // Framed-IP-Address
        int status = request.getAcctStatusType();

        // Start and Interim-Update both call login, so each update renews the session time. Stop
        // logs the user out only when radiusEnableLogout is set.
        if (ip != null && (status == AccountingRequest.ACCT_STATUS_TYPE_START || status == AccountingRequest.ACCT_STATUS_TYPE_INTERIM_UPDATE)) {
            main.talkie.login(ip.getAttributeValue(), request.getUserName());
        } else if (ip != null && status == AccountingRequest.ACCT_STATUS_TYPE_STOP && main.config.radiusEnableLogout) {
            main.talkie.logout(ip.getAttributeValue());
        }
        // The library's default builds the Accounting-Response.
        return super.accountingRequestReceived(request, client);
    }
}
