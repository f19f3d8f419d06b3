/*
 * Serves two server-rendered views: /gateway returns the index view, and /login returns the login
 * view with the application code from AuthorityConfig put into the model under appCode.
 */
package com.tormeria.gateway.controller;

import com.tormeria.gateway.config.AuthorityConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class DispatchCenterController {

    private static final Logger log = LoggerFactory.getLogger(DispatchCenterController.class);

    @Autowired
    private AuthorityConfig authorityConfig;

    @RequestMapping(value = "/gateway", method = RequestMethod.GET)
    public String indexPage() {
        return "index";
    }

    @RequestMapping("/login")
    public String login(Map<String, Object> map) {
        String appCode=authorityConfig.getAppCode();
        log.info("appCode==>{}",appCode);
        // The login template reads this entry; a null appCode is still put into the model.
        map.put("appCode", appCode);
        return "login";
    }

    

}
