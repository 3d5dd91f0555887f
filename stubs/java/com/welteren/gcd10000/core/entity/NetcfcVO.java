// Stand-in for the camera P2P SDK: network configuration record (only named as a native return type).
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class NetcfcVO implements Serializable {
}
