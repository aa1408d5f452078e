// Stand-in for a Flutter engine view-layer handler type; the app only implements it and calls no member.
package io.flutter.view;

public interface i_2 {
}
