/*
 * Wraps FocusViewModel.increaseForce as a reusable no-argument function object that can be passed
 * wherever a () -> Unit callback is expected.
 */
package com.example.myapplication

class IncreaseForceAction(private val viewModel: FocusViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.increaseForce()
    }
}
