/*
 * Shows one switch row per ConfigurableParametersEnum entry and turns each switch change into a
 * call on the injected AnnoyUserManager. onCreate gets the rows from getConfigurableParameters,
 * which pairs each entry's title, description and restriction key with whether the current user
 * already has that restriction. It hands them to ConfigurableParametersAdapter with a listener
 * that forwards the item and its new checked state to onConfigurableParameterClick. The
 * restriction states are read once, when the activity is created.
 */
package com.selbenor.devicemanager.configurableparameters.ui

import android.content.Context
import android.os.Bundle
import android.os.UserManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.configurableparameters.ConfigurableParametersAdapter
import com.selbenor.devicemanager.configurableparameters.ParametersSwitchListener
import com.selbenor.devicemanager.configurableparameters.domain.ConfigurableParametersEnum
import com.selbenor.devicemanager.configurableparameters.domain.ConfigurableParametersListItem
import org.koin.android.ext.android.inject

class ConfigurableParametersActivity : AppCompatActivity() {
    /**
     * Koin resolves this lazily, on first access, which here is the first switch change.
     */
    val annoyUserManager: AnnoyUserManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set first, because findViewById below looks up the recycler inside
        // it.
        setContentView(R.layout.configurable_parameters)

        val recyclerView = findViewById<RecyclerView>(R.id.configurable_parameters_recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ConfigurableParametersAdapter(
            this,
            getConfigurableParameters(),
            object : ParametersSwitchListener {
                override fun onConfigurableParameterSwitchClick(
                    item: ConfigurableParametersListItem,
                    isChecked: Boolean
                ) {
                    onConfigurableParameterClick(item, isChecked)
                }
            }
        )
    }

    private fun onConfigurableParameterClick(
        item: ConfigurableParametersListItem,
        isChecked: Boolean
    ) {
        annoyUserManager.switchParameter(item.userManagerReference, isChecked)
    }

    private fun getConfigurableParameters(): Array<ConfigurableParametersListItem> {
        val systemService = getSystemService(Context.USER_SERVICE)
        val userManager = systemService as UserManager
        // Rows follow the enum's declaration order, which is the order values() returns.
        return ConfigurableParametersEnum.values().map { parameterEnum ->
            ConfigurableParametersListItem(
                parameterEnum.title,
                parameterEnum.desc,
                parameterEnum.userManagerReference,
                userManager.hasUserRestriction(parameterEnum.userManagerReference)
            )
        }.toTypedArray()
    }
}
