/*
 * Declares the application class, which adds nothing to Application.
 */
package com.solribex.sped

import android.app.Application

class SpedApp : Application()
