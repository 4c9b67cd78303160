// Client side of the filter boxes of mellevex.filters (IMFilter and its subclasses).

// names of the filter boxes on the page (getRegisterFilterScript)
var filterNames = [];

function registerFilter(name) {
    filterNames.push(name);
}

// the checkboxes of filter name (inputs named f<name>src<state>)
function filterCheckboxes(name) {
    var ret = [];
    var inputs = document.getElementsByTagName("input");
    for (var i = 0; i < inputs.length; i++) {
        if (inputs[i].type == "checkbox" && inputs[i].name.indexOf("f" + name + "src") == 0)
            ret.push(inputs[i]);
    }
    return ret;
}

// A text box of filter name got the focus (isSearch true): tick its first checkbox if none is
// ticked, so the typed text is applied. The select got it (false): untick them, so the chosen
// values are applied.
function activatedFilter(name, isSearch) {
    var cbs = filterCheckboxes(name);
    var any = false;
    for (var i = 0; i < cbs.length; i++) {
        if (!isSearch)
            cbs[i].checked = false;
        else if (cbs[i].checked)
            any = true;
    }
    if (isSearch && !any && cbs.length > 0)
        cbs[0].checked = true;
}

// The checkboxes of one filter act as one choice: ticking one unticks the others of its group.
function toggleCB(cb, group) {
    if (!cb.checked)
        return;
    var inputs = document.getElementsByTagName("input");
    for (var i = 0; i < inputs.length; i++) {
        if (inputs[i] != cb && inputs[i].type == "checkbox" && inputs[i].name.indexOf(group) == 0
            && inputs[i].name.length - group.length <= 3)
            inputs[i].checked = false;
    }
}
