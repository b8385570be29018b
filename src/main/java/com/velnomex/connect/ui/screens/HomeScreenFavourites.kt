package com.velnomex.connect.ui.screens

import android.content.Context
import com.velnomex.connect.data.Auth
import com.velnomex.connect.ui.screens._shared.HomeFavourite
import com.velnomex.connect.ui.screens._shared.decodeHomeFavourites

/**
 * Decode the user's Home favourites from the JSON stored by [Auth].
 */
internal fun loadHomeFavourites(ctx: Context): List<HomeFavourite> =
    decodeHomeFavourites(Auth.homeFavouritesJson(ctx))
