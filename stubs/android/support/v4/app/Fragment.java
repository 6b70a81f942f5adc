// Stand-in for the old support library's Fragment (com.android.support:support-v4 is not
// served). Glide 3.7's Glide.with(...) has an overload taking it; javac needs the type to choose
// between the overloads. The app's fragments are AndroidX ones, so none is ever made.
package android.support.v4.app;

public class Fragment {
}
