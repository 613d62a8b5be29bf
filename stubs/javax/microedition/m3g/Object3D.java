// Stand-in for M3G (JSR 184), the phone's 3D renderer, which no package serves: only the member
// that this project calls. It renders nothing.
package javax.microedition.m3g;

public abstract class Object3D {

    /**
     * Brings this object's animations to the given time in milliseconds. The stand-in holds no
     * animation tracks, so nothing changes and the result is valid for ever.
     */
    public int animate(int time) {
        return Integer.MAX_VALUE;
    }
}
