/*
 * Supplies avatar images for users. One user name, read from a string resource, gets a flag image.
 * Users without an avatar get one of two placeholders, depending on isNotHuman. Every other user
 * gets a bitmap built from the avatar code: five two-digit fields, each naming a layer drawable
 * "avatar_<layer>_<part>", drawn in order from 0 to 4. Finished bitmaps are cached by code in a
 * static map that is never cleared. Each call wraps the shared cached bitmap in a new drawable.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;

public class AvatarFactory {
	public static final int EMTPY_INDEX = 99;
	private static final HashMap<String, Bitmap> avatarBitmapCache = new HashMap<>();

	public static void setAvatarForUser(Context context, ImageView imageview, User user, boolean showFaded){
		if(user.getName().equals(context.getString(R.string.monthly_quiz_country))){
			imageview.setImageResource(R.drawable.flag_with_pole);
		}
		else{
			imageview.setImageDrawable(getAvatarDrawable(context, user));
		}
		// A faded avatar is drawn at half opacity.
		ViewHelper.setAlpha(imageview, (showFaded)? 0.5f : 1f);
	}

	public static Drawable getAvatarDrawable(Context context, User user){
		return !user.hasAvatar()
			? context.getResources().getDrawable((user.isNotHuman())?
							R.drawable.gametable_random_player_avatar : R.drawable.users_freemium_avatar)
			: generateAvatarBitmap(context, user);
	}

	private static BitmapDrawable generateAvatarBitmap(Context context, User user) {
		Bitmap resultBitmap = avatarBitmapCache.get(user.getAvatarCode());
		if(resultBitmap == null){
			Canvas canvas = null;
			for (int avatarTypeIndex = 0; avatarTypeIndex < 5; avatarTypeIndex++) {
				// The code needs at least ten digits. For example, "0312000507" gives parts 3, 12,
				// 0, 5 and 7 for layers 0 to 4. A shorter code makes substring throw, and a
				// non-digit makes parseInt throw.
				int partIndex = Integer.parseInt( user.getAvatarCode().substring(avatarTypeIndex *2, avatarTypeIndex *2 +2));
				if(avatarTypeIndex == 0){
					Bitmap bitmapTmp = generateAvatarTypeBitmap(context, avatarTypeIndex, partIndex);
					if (null != bitmapTmp) {
						// The decoded base layer is copied to a mutable ARGB_8888 bitmap because a
						// Canvas can only draw into a mutable bitmap.
						resultBitmap = bitmapTmp.copy(Bitmap.Config.ARGB_8888, true);
						canvas = new Canvas(resultBitmap);
					}
					else
						// No base layer: the remaining layers are drawn onto an empty canvas
						canvas = new Canvas();
				}
				else {
					Paint paint = new Paint();
					paint.setFilterBitmap(false);
					Bitmap bitmapTmp = generateAvatarTypeBitmap(context, avatarTypeIndex, partIndex);
					if(bitmapTmp != null){
						canvas.drawBitmap(bitmapTmp, 0, 0, paint);
						// Each upper layer is recycled once it has been drawn onto the base.
						bitmapTmp.recycle();
					}
				}
			}
			// If the base layer was missing, resultBitmap is still null here. The lookup at the
			// top then misses again on the next call.
			avatarBitmapCache.put(user.getAvatarCode(), resultBitmap);
		}
		return new BitmapDrawable(context.getResources(), resultBitmap);
	}

	private static Bitmap generateAvatarTypeBitmap(Context context, int avatarType, int indexInType) {
		if (avatarType != EMTPY_INDEX) {
			String drawableName = "avatar_" + avatarType + "_" + indexInType;
			int id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
			// getIdentifier returns 0 when no drawable has that name, and then the layer is
			// skipped.
			if (0 != id)
				return FeoGraphicsHelper.decodeResource(context, id);
		}
		return null;
	}
}
