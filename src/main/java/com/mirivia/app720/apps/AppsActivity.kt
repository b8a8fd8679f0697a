package com.mirivia.app720.apps

import app.base2.BaseActivity

class AppsActivity : BaseActivity()
