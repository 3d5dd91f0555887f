// Stand-in for the camera P2P SDK: holder of the Player entity (player settings of one channel).
package com.welteren.gcd10000.core.device.custom;

public class ECEntity {

    public static class Player {

        private String channel;

        public void setChannel(String channel) {
            this.channel = channel;
        }
    }
}
