/*
 * Estimates how many minutes of a flight fall in darkness. minutes steps through the elapsed time,
 * slerp places each step on the great circle between the two airports at the same fraction of the
 * trip, and solarElevationDeg gives the sun's altitude there; steps with the sun below -6 degrees
 * count as night.
 */
package com.caldazo.core

import java.time.Instant
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object NightTime {

    private fun epochSeconds(i: Instant): Double {
        return i.epochSecond + i.nano / 1_000_000_000.0
    }

    fun solarElevationDeg(at: Instant, lat: Double, lon: Double): Double {
        return solarElevationDeg(epochSeconds(at), lat, lon)
    }

    private fun solarElevationDeg(epochSeconds: Double, lat: Double, lon: Double): Double {
        // Converts Unix seconds to a Julian date; n counts days from the J2000.0 epoch.
        val jd = epochSeconds / 86400.0 + 2440587.5
        val n = jd - 2451545.0
        val L = norm360(280.460 + 0.9856474 * n)
        val g = rad(norm360(357.528 + 0.9856003 * n))
        // Ecliptic longitude of the sun, from mean longitude L plus the equation of centre on mean
        // anomaly g.
        val lam = rad(L + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val eps = rad(23.439 - 4.0e-7 * n)
        val sLam = sin(lam)
        val sDec = sin(eps) * sLam
        val dec = asin(sDec)
        val ra = norm360(deg(atan2(cos(eps) * sLam, cos(lam))))
        val gmstDeg = norm360(280.46061837 + 360.98564736629 * n)
        // Local hour angle in radians: sidereal time plus east longitude minus right ascension.
        val last = rad(norm360(gmstDeg + lon - ra))
        return deg(asin(sin(rad(lat)) * sin(dec) + cos(rad(lat)) * cos(dec) * cos(last)))
    }

    fun isNight(at: Instant, lat: Double, lon: Double): Boolean = solarElevationDeg(at, lat, lon) < -6.0

    fun slerp(lat1: Double, lon1: Double, lat2: Double, lon2: Double, f: Double): SlerpResult {
        val p1 = rad(lat1)
        val l1 = rad(lon1)
        val p2 = rad(lat2)
        val l2 = rad(lon2)
        val x1 = cos(p1) * cos(l1)
        val y1 = cos(p1) * sin(l1)
        val z1 = sin(p1)
        val x2 = cos(p2) * cos(l2)
        val y2 = cos(p2) * sin(l2)
        val z2 = sin(p2)
        // Clamps the dot product so rounding cannot push acos outside its domain and return NaN.
        val omega = acos(max(-1.0, min(1.0, x1 * x2 + y1 * y2 + z1 * z2)))
        // Nearly identical endpoints would divide by sin(0), so the start point is returned.
        if (omega < 1e-9) return SlerpResult(lat1, lon1)
        val a = sin((1 - f) * omega) / sin(omega)
        val b = sin(f * omega) / sin(omega)
        val x = a * x1 + b * x2
        val y = a * y1 + b * y2
        val z = a * z1 + b * z2
        val lat = deg(atan2(z, hypot(x, y)))
        val lon = deg(atan2(y, x))
        return SlerpResult(lat, lon)
    }

    fun minutes(
        depLat: Double, depLon: Double,
        arrLat: Double, arrLon: Double,
        depUTC: Instant, arrUTC: Instant,
        stepSeconds: Int = 60
    ): Int {
        val depSeconds = epochSeconds(depUTC)
        val rawSeconds = epochSeconds(arrUTC) - depSeconds
        // Equal or reversed times give 0 minutes.
        if (rawSeconds <= 0) return 0

        var night = 0
        var t = 0
        // Each night sample credits a whole step: a 150 s leg with 60 s steps samples at 0, 60 and
        // 120 s, so full darkness gives 180 s, or 3 minutes.
        while (t <= rawSeconds) {
            val f = t.toDouble() / rawSeconds.toDouble()
            val p = slerp(depLat, depLon, arrLat, arrLon, f)
            val h = solarElevationDeg(depSeconds + t.toDouble(), p.lat, p.lon)
            if (h < -6.0) night += stepSeconds
            t += stepSeconds
        }
        return Math.round(night.toDouble() / 60).toInt()
    }

    private fun rad(d: Double) = d * PI / 180.0
    private fun deg(r: Double) = r * 180.0 / PI
    private fun norm360(d: Double): Double {
        val m = d % 360.0
        return if (m < 0.0) m + 360.0 else m
    }
}
