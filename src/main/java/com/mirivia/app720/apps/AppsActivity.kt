/*
 * Declares an activity with no members of its own, so all of its behaviour comes from
 * BaseActivity.
 */
package com.mirivia.app720.apps

import app.base.BaseActivity

class AppsActivity : BaseActivity()
