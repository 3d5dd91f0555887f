// Stand-in for the camera P2P SDK: header of a local media file (only named as a native return type).
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class RealMediaHeader implements Serializable {
}
