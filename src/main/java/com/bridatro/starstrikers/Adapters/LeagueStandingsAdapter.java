/*
 * Fills league table rows from UserModel objects with a rank, the full name, an optional entries
 * count, the points and a circular profile picture. getView inflates a row only when no reusable
 * view is passed, and keeps the row's views in a ViewHolderItem tag. On reuse it clears the
 * picture and cancels any pending Picasso load before rebinding. The rank comes from the list
 * index in a friends league and from the user's stored position otherwise. The picture is loaded
 * only for a non-empty image URL, made circular in the success callback, and replaced by a default
 * icon on error.
 */
package com.bridatro.starstrikers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Models.UserModel;
import com.bridatro.starstrikers.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class LeagueStandingsAdapter extends ArrayAdapter<UserModel>  {

    private Context context;
    /**
     * When false, the entries column gets empty text rather than being hidden, so the column keeps
     * its place in the row.
     */
    private boolean showGwp;
    private LayoutInflater inflater;
    /**
     * When true, the rank is the row index plus one, so the list must already be in ranking order.
     */
    private boolean isFriendsLeague;

    private static class ViewHolderItem {
        ImageView pic;
        TextView position, name, gwp, points;
    }

    public LeagueStandingsAdapter(Activity context, ArrayList<UserModel> objects,
                                  boolean aShowGwp, boolean friendsLeague) {
        super(context, R.layout.l_leaguestandings_row, objects);
        this.context = context;
        inflater = context.getLayoutInflater();
        showGwp = aShowGwp;
        isFriendsLeague = friendsLeague;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolderItem viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.l_leaguestandings_row, parent, false);

            viewHolder = new ViewHolderItem();
            viewHolder.pic = (ImageView) convertView.findViewById(R.id.leagueStandingsPic);
            viewHolder.position = (TextView) convertView.findViewById(R.id.leagueStandingsPos);
            viewHolder.name = (TextView) convertView.findViewById(R.id.leagueStandingsName);
            viewHolder.gwp = (TextView) convertView.findViewById(R.id.leagueStandingsGwp);
            viewHolder.points = (TextView) convertView.findViewById(R.id.leagueStandingsPoints);

            convertView.setTag(viewHolder);
        }
        // Recycle existing view
        else {
            viewHolder = (ViewHolderItem) convertView.getTag();
            // Clear the image left over from the recycled row, and stop one still loading for it
            viewHolder.pic.setImageDrawable(null);
            Picasso.with(context).cancelRequest(viewHolder.pic);
        }

        UserModel user = getItem(position);
        if (user != null) {
            // Set the position
            String pos = String.format(Locale.getDefault(), "%d",
                    (isFriendsLeague) ? (position + 1) : user.getPosition());
            viewHolder.position.setText(pos);

            // Set the name
            String name = String.format(Locale.getDefault(), "%s %s",
                    user.getFirstname(), user.getLastname());
            viewHolder.name.setText(name);

            // Set the entries count
            if (showGwp) {
                String gwp = String.format(Locale.getDefault(), "%d", user.getEntries());
                viewHolder.gwp.setText(gwp);
            } else {
                // The text is reset on every bind, so a reused row never keeps an entries count
                // from the user it showed before.
                viewHolder.gwp.setText("");
            }

            // Set the points
            String points = String.format(Locale.getDefault(), "%d", user.getPoints());
            viewHolder.points.setText(points);

            // The anonymous callback runs after getView returns, so it needs this final reference
            // to the holder.
            final ViewHolderItem item = viewHolder;
            String image = user.getImage();
            // With a null or empty URL nothing is loaded, and the picture stays as cleared on
            // reuse or blank in a new row.
            if (image != null && image.length() > 0) {
                Picasso.with(context).load(user.getImage())
                        .resize(Utils.convertToDisplayMetrics(30),
                                Utils.convertToDisplayMetrics(30))
                        .into(viewHolder.pic, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The callback assumes Picasso placed a BitmapDrawable in the
                                // view, and the circular drawable is built from that bitmap.
                                Bitmap imageBitmap = ((BitmapDrawable) item.pic.getDrawable()).getBitmap();
                                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), imageBitmap);
                                imageDrawable.setCircular(true);
                                // The radius is half the larger side of the bitmap. For example, a
                                // 60 by 40 bitmap gets a radius of 30.
                                imageDrawable.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
                                item.pic.setImageDrawable(imageDrawable);
                            }

                            @Override
                            public void onError() {
                                item.pic.setImageResource(R.drawable.profile_default_league_icon);
                            }
                        });
            }
        }

        return convertView;
    }
}
