/*
 * Shows a growing list of video entries held as JSON objects, with an ad row added after every
 * tenth row. add appends a record once per non-empty id, remembers the id in listid and notifies
 * the RecyclerView of each insertion. onBindViewHolder fills a row either as a banner slot or from
 * the record's basicMetaV3 title, thumbnail and artist names. Tapping the text area opens a detail
 * screen, and tapping the thumbnail starts one of three playback routes chosen by a stored
 * preference. Both taps first let AdSakti try to show an interstitial, and they navigate only when
 * none is shown.
 */
package com.belvotia.sakti.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterViewVideo extends RecyclerView.Adapter<AdapterViewVideo.ViewHolder> {

	private final Context context;
	/**
	 * Ids already accepted by add, used only to reject duplicates; ad rows are never recorded
	 * here.
	 */
	private final ArrayList< String > listid;
	private final Preference preference;
	/**
	 * Backing rows in display order, each either a video record or an {"id":"ads"} marker; its
	 * length is the item count, so positions here are adapter positions.
	 */
	private final JSONArray jarr;
	/**
	 * Stays null when the context is not an Activity, and then the click handlers skip the slide
	 * transition.
	 */
	private Activity activity;
	private final AdSakti adSakti;
	private final ColorGen colorGen;
	private final JUtils jUtils;

	public AdapterViewVideo( final Context context, AdSakti adSakti ) {
		this.context = context;
		this.adSakti = adSakti;
		preference = new Preference( context );
		jUtils = new JUtils();
		listid = new ArrayList<>();
		jarr = new JSONArray();
		colorGen = ColorGen.MATERIAL;
		try {
			activity = (Activity) context;
		} catch ( ClassCastException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public ViewHolder onCreateViewHolder( ViewGroup parent, final int viewType ) {
		View v = LayoutInflater.from( parent.getContext( ) ).inflate( R.layout.adapter_view_video, parent, false );
		return new ViewHolder( v );
	}

	@Override
	public void onBindViewHolder( ViewHolder holder, int position ) {
		try {
			final JSONObject json = jarr.getJSONObject( position );
			final String id = json.getString( "id" );
			// Holders are recycled between ad and video rows, so each branch sets the visibility
			// of both panels.
			if ( StringUtils.equals( id, "ads" ) ) {
				holder.ads.setVisibility( View.VISIBLE );
				holder.content.setVisibility( View.GONE );
				adSakti.banner( holder.ads );
			} else {
				holder.ads.setVisibility( View.GONE );
				holder.content.setVisibility( View.VISIBLE );

				// Any metadata key that is missing leaves its field as an empty string, and the
				// row is still bound.
				String title = "";
				String thumbUrl = "";
				String artis = "";

				if ( jUtils.has( json, "basicMetaV3" ) ) {
					final JSONObject basicMetaV3 = json.getJSONObject( "basicMetaV3" );
					if ( jUtils.has( basicMetaV3, "title" ) )
						title = basicMetaV3.getString( "title" );
					if ( jUtils.has( basicMetaV3, "thumbnailUrl" ) )
						thumbUrl = basicMetaV3.getString( "thumbnailUrl" );
					if ( jUtils.has( basicMetaV3, "artists" ) ) {
						final JSONArray artists = basicMetaV3.getJSONArray( "artists" );
						// Names are joined as "A, B, " and the trailing separator is removed once
						// the loop is done.
						for ( int i = 0; i < artists.length(); i++ ) {
							JSONObject jartis = artists.getJSONObject( i );
							if ( jUtils.has( jartis, "basicMeta" ) ) {
								JSONObject abasicMeta = jartis.getJSONObject( "basicMeta" );
								if ( jUtils.has( abasicMeta, "name" ) )
									artis += abasicMeta.getString( "name" ) + ", ";
							}
						}
					}
				}

				int width  = 120;
				int height = 67;
				final int color = colorGen.getRandomColor();
				// A 120x67 rounded rectangle in a random material colour with no text, used as the
				// loading placeholder and as the fallback image.
				final TextDraw textDraw = TextDraw.builder().beginConfig().width(width).height(height).endConfig().buildRoundRect("", color, 0);

				try {
					RequestOptions requestOptions = new RequestOptions()
							.transforms( new CenterCrop(), new RoundedCorners( 16 ) )
							.placeholder( textDraw )
							.diskCacheStrategy( DiskCacheStrategy.ALL );
					Glide.with( context ).load( thumbUrl ).apply( requestOptions ).into( holder.thumb );
				} catch ( IllegalArgumentException e ) {
					holder.thumb.setImageDrawable( textDraw );
				}

				holder.title.setText( title );
				// Removes the last ", ": for two artists "A, B, " (length 6) becomes substring(0,
				// 4), "A, B".
				if ( !artis.isEmpty() )
					artis = artis.substring( 0, artis.length() - 2 );
				holder.artists.setText( artis );
				// The listener captures this row's id and is set again on every bind, replacing
				// the one from the holder's previous row.
				holder.content.setOnClickListener( new View.OnClickListener( ) {
					@Override
					public void onClick( View v ) {
						// When an interstitial is shown the tap is used up, and the user must tap
						// again to open the video.
						if ( !adSakti.showInterstitial() ) {
							Intent intent = new Intent( context, ViewVideo.class );
							intent.putExtra( "videoId", id );
							context.startActivity( intent );
							if ( activity != null )
								activity.overridePendingTransition( R.anim.slide_from_right, R.anim.slide_to_left );
						}
					}
				} );

				holder.thumb.setOnClickListener( new View.OnClickListener( ) {
					@Override
					public void onClick( View v ) {
						if ( !adSakti.showInterstitial() ) {
							// Preference 0 opens the full-screen player, 1 starts the video popup
							// service and 2 starts the music service with a popup; any other value
							// does nothing.
							switch ( preference.getVideoPlayer() ) {
								case 0: {
									Intent videoActivity = new Intent( context, VideoPlayer.class );
									videoActivity.putExtra( "videoId", id );
									context.startActivity( videoActivity );
									if ( activity != null )
										activity.overridePendingTransition( R.anim.slide_from_right, R.anim.slide_to_left );
									break;
								}
								case 1: {
									Intent videoPopup = new Intent( context, VideoPlayerServices.class );
									videoPopup.setAction( VideoPlayerServices.PLAY_VIDEO );
									videoPopup.putExtra( "videoId", id );
									context.startService( videoPopup );
									break;
								}
								case 2: {
									Intent audioPopup = new Intent( context, MusicPlayerServices.class );
									audioPopup.setAction( MusicPlayerServices.PLAY_VIDEO );
									audioPopup.putExtra( "videoId", id );
									audioPopup.putExtra( "showPopUp", true );
									context.startService( audioPopup );
									break;
								}
							}
						}
					}
				} );
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		// Counts ad rows as well as video rows.
		return jarr.length();
	}

	/**
	 * Ignores null, empty or already-seen ids, so calling it again with the same id never
	 * duplicates a row.
	 */
	public void add( JSONObject data, String id ) {
		try {
			if ( id != null && !id.isEmpty() && !listid.contains( id ) ) {
				// The old length is read before put, so it is the index of the new row passed to
				// notifyItemInserted.
				int posisi = jarr.length();
				jarr.put( data );
				notifyItemInserted( posisi );
				listid.add( id );
				// append an ad slot whenever the list length reaches a multiple of 10
				if ( jarr.length() % 10 == 0 ) {
					// Ad rows count toward the length. After the 10th video row the ad takes index
					// 10 and the length becomes 11, and the next ad follows the 19th video row
					// when the length reaches 20.
					final JSONObject json = new JSONObject( );
					json.put( "id", "ads" );
					int adposisi = jarr.length();
					jarr.put( json );
					notifyItemInserted( adposisi );
				}
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Every row inflates both the ad panel and the content panel, and binding shows exactly one of
	 * them.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		private final LinearLayout ads;
		private final LinearLayout content;
		private final ImageView thumb;
		private final TextView title;
		private final TextView artists;

		private ViewHolder( View itemView ) {
			super( itemView );
			ads = (LinearLayout) itemView.findViewById( R.id.ads );
			content = (LinearLayout) itemView.findViewById( R.id.content );
			thumb = (ImageView) itemView.findViewById( R.id.thumb );
			title = (TextView) itemView.findViewById( R.id.title );
			artists = (TextView) itemView.findViewById( R.id.artists );
		}
	}
}
