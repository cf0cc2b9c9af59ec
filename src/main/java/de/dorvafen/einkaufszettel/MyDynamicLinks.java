/*
 * Builds a short Firebase Dynamic Link to a URL that carries the list's save name as a query
 * parameter, then shares it as plain text through a chooser. The activity must be a MainActivity.
 * Its mAlertDialogCreate field is the shared state here: share or error handling runs only while
 * that dialog is still set, and the field is always cleared at the end.
 */
package de.dorvafen.einkaufszettel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

class MyDynamicLinks {

    /**
     * Asynchronous: it returns at once, and the result arrives on the listener bound to the
     * activity.
     */
    static void createShareLink(final Activity activity, final String listDynamicSavename, final AShoppingList list) {
        // LONG LINK
        Uri link =
                Uri.parse("https://einkaufszettel.example/?DSCA93=" + listDynamicSavename);

        FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(link)
                .setDomainUriPrefix("https://YOUR_PREFIX.app.goo.gl")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.example.einkaufszettel")
                                .setMinimumVersion(401)
                                .build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {

                            // A null dialog means the progress dialog was already dismissed, so
                            // nothing is shared and no chooser opens.
                            if (((MainActivity) activity).mAlertDialogCreate != null) {
                                ((MainActivity) activity).mAlertDialogCreate.cancel();

                                // Short link created
                                Uri shortLink = task.getResult().getShortLink();

                                Intent sharingIntent = new Intent();
                                // The message joins the owner, two localized text pieces, the list
                                // title and the short link, each separated by a single space.
                                String shareBody = list.getOwner() + " " + activity.getString(R.string.text_share1) + " " + list.getTitle() + " " + activity.getString(R.string.text_share2) + " " + shortLink.toString();
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                sharingIntent.setType("text/plain");
                                activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.send_to)));
                            }
                        } else {
                            // On failure, the error toast is shown only if the dialog was still
                            // open.
                            if (((MainActivity) activity).mAlertDialogCreate != null) {
                                ((MainActivity) activity).mAlertDialogCreate.cancel();
                                Toast.makeText(activity, activity.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        ((MainActivity) activity).mAlertDialogCreate = null;
                    }
                });
    }
}
