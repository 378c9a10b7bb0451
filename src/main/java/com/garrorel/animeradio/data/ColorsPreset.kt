/*
 * Holds one named colour scheme as seven Int values, compared by value.
 */
package com.garrorel.animeradio.data

data class ColorsPreset(val name: String, val controlsIcons: Int, val accent: Int,
                        val toolbarIcons: Int, val controlsBg: Int, val stationName: Int, val mainBg: Int)
