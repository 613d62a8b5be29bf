// Stand-in for M3G (JSR 184), the phone's 3D renderer, which no package serves: a scene graph
// node, used here as one skeleton bone. It renders nothing.
package javax.microedition.m3g;

public class Group extends Object3D {
}
