// Client-side helper of the media session pages (/cd): the localized submit button that JSHelper.getJsInputLocalizedButton writes.

// Writes a submit button labelled with the URL-encoded text label that sends name=value.
function getInputLocalizedButton(label, name, value) {
    var text = decodeURIComponent(label.replace(/\+/g, ' ')).replace(/&/g, '&amp;').replace(/</g, '&lt;');
    document.write('<button type="submit" name="' + name + '" value="' + value + '">' + text + '</button>');
}
