package org.selnonia.app.ui.login
