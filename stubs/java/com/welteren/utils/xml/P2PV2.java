// Stand-in for the push library's device-query record: one P2PV2 entry of a device lookup XML.
package com.welteren.utils.xml;

public class P2PV2 {
    public String id;
    public String uuid;
    public String SubKey;
}
