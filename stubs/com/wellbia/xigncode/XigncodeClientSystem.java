// Stand-in for the XIGNCODE3 anti-cheat SDK, which no registry serves: the callback interface that
// the game's bridge implements.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int hackType, String detectInfo);

        void OnLog(String msg);

        int SendPacket(byte[] data);
    }
}
