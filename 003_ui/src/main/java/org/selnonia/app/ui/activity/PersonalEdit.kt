/*
 * Wraps one personal activity item in a read-only property that may be null.
 */
package org.selnonia.app.ui.activity

import org.selnonia.app.shared.activity.PersonalActivityItem

class PersonalEdit(val item: PersonalActivityItem?)
