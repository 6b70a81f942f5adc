// Stand-in for the old support library's FragmentActivity (com.android.support:support-v4 is not
// served). Glide 3.7's Glide.with(...) has an overload taking it; javac needs the type (an
// Activity) to choose between the overloads. The app's activities are AndroidX ones.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
