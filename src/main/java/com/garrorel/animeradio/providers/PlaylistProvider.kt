/*
 * Shares files with other apps through FileProvider, using the paths in provider_paths.
 */
package com.garrorel.animeradio.providers

import androidx.core.content.FileProvider

import com.garrorel.animeradio.base.R

class PlaylistProvider : FileProvider(R.xml.provider_paths)
